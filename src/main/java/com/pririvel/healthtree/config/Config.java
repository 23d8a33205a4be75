package com.pririvel.healthtree.config;

/**
 * Server address and endpoint paths. Every call is made as getServerURL() + one of the paths.
 * The base URL comes from the "healthtree.server.url" setting (a system property) and defaults to
 * the shop server on this machine.
 */
public class Config {

	public static final String SERVER_URL_SETTING = "healthtree.server.url";
	public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/";

	public static final String URL_HOME_PAGE = "api/homepage/";
	public static final String URL_CATEGORIES = "api/products/";
	public static final String URL_SUBCATEGORIES = "api/category/products/";
	public static final String URL_PRODUCT_DETAIL = "api/product/detail/";
	public static final String URL_SEARCH = "api/search/";
	public static final String URL_LOGIN = "api/login/";
	public static final String URL_REGISTER = "api/register/";
	public static final String URL_SOCIAL_LOGIN = "api/social/login/";
	public static final String URL_FORGOT_PASSWORD = "api/password/forgot/";
	public static final String URL_FETCH_CART = "api/cart/";
	public static final String URL_ADD_TO_CART = "api/cart/add/";
	public static final String URL_REMOVE_FROM_CART = "api/cart/remove/";
	public static final String URL_EMPTY_CART = "api/cart/empty/";
	public static final String URL_FETCH_SHIPPING_CHARGES = "api/shipping/charges/";
	/** One %s: the pincode. */
	public static final String URL_PINCODE = "api/pincode/%s/";
	public static final String URL_COUPON = "api/coupon/";
	public static final String URL_POINTS = "api/points/";
	public static final String URL_VALIDATE_CART = "api/cart/validate/";
	public static final String URL_CHECKOUT = "api/checkout/";
	/** Four %s: order number, transaction id, cart id, payment method. */
	public static final String URL_CHECKOUT_CONFIRM = "api/checkout/confirm/%s/%s/%s/%s/";
	public static final String URL_ADDRESS_CREATE = "api/address/create/";
	public static final String URL_ORDER_HISTORY = "api/orders/";
	public static final String URL_ORDER_DETAIL = "api/order/detail/";
	public static final String URL_REORDER = "api/order/reorder/";
	public static final String URL_TRACK_ORDER = "api/order/track/";
	public static final String URL_MYWALLET_BALANCE = "api/wallet/balance/";
	/**
	 * The only path outside api/.
	 */
	public static final String URL_BLOG_FEED = "blog/feed/atom/";
	public static final String URL_LATEST_VERSION = "api/app/version/";

	/** Broadcast sent when a new address has been saved. */
	public static final String ADDRESS_INTENT = "com.pririvel.healthtree.ADDRESS_SAVED";

	public static String getServerURL() {
		// Read on every call, so a changed property takes effect for the next request; an unset
		// one falls back to the default.
		return System.getProperty(SERVER_URL_SETTING, DEFAULT_SERVER_URL);
	}
}
