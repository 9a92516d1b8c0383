// Stand-in for the Alipay quick-pay SDK's MobileSecurePayHelper (the plugin installer); the
// adapter only declares a field of this type.
package com.alipay.android;

public class MobileSecurePayHelper {
}
