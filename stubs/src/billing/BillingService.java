// Stand-in for the app store's billing service (not rebuilt here). Every purchase answers unpaid;
// only a test's own call to setPaidForTest may change that.
package billing;

public final class BillingService {
    private static boolean paid;

    private BillingService() {
    }

    /** Asks to buy the product; true only when the purchase completed. */
    public static boolean purchase(String productId) {
        return paid;
    }

    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
