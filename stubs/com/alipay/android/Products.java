// Stand-in for the Alipay quick-pay SDK's Products (the product list ProductListAdapter shows).
package com.alipay.android;

public class Products {
	public static class ProductDetail {
		public String subject;
		public String body;
		public String price;
	}
}
