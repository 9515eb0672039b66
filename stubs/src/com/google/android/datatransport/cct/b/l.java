// Stand-in for a datatransport type (not served under this name) that m names; it carries no data.
package com.google.android.datatransport.cct.b;

public class l {
}
