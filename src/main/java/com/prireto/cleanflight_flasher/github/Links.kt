/*
 * Has no fields, so Gson keeps nothing from a parsed _links object.
 */
package com.prireto.cleanflight_flasher.github

class Links()
