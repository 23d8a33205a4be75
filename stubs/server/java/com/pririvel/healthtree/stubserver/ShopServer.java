/*
 * Stand-in for the shop's server, which can't be had: a small working server on the
 * JDK's com.sun.net.httpserver, loopback only, for the tests and the start command. Not part of the app.
 * State is loaded fresh from shop-data.json on every start and kept in memory; every answer is computed
 * from that state and the request. Paths are Config's URL_* strings.
 */
package com.pririvel.healthtree.stubserver;

import com.pririvel.healthtree.config.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ShopServer {

    private static final int HOME_SECTION_SIZE = 6;

    private final HttpServer mServer;
    /**
     * A fixed pool of four threads serves requests, but route runs under this object's lock, so
     * only reading the request and writing the reply overlap. That lock is why the maps and lists
     * below can be plain collections.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    private final JSONObject mData;
    private final Map<String, JSONObject> mProducts = new LinkedHashMap<>();
    /** Sub-category id to {name, parent category id}. */
    private final Map<String, String[]> mSubCategories = new HashMap<>();
    private final List<JSONObject> mUsers = new ArrayList<>();
    private final List<JSONObject> mOrders = new ArrayList<>();
    /** Access token to username; a login makes a new token. */
    private final Map<String, String> mTokens = new HashMap<>();
    /** Cart key ("user:NAME" for an account, else the guest cart id) to lines {product, quantity, price, type}. */
    private final Map<String, List<JSONObject>> mCarts = new HashMap<>();
    private String mLatestVersion;

    /**
     * Sub-categories are loaded before anything reads products. Every product's sub_category must
     * be a listed sub-category id, or the lookups in product, section and productDetail throw, and
     * the request gets a 500.
     */
    private ShopServer(int port) throws IOException, JSONException {
        // shop-data.json must sit at the classpath root. Any field the getters below ask for must
        // be present, or construction fails.
        try (InputStream in = ShopServer.class.getResourceAsStream("/shop-data.json")) {
            mData = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        mLatestVersion = mData.getString("latest_version");
        JSONArray categories = mData.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            JSONArray subs = category.getJSONArray("sub_categories");
            for (int j = 0; j < subs.length(); j++)
                mSubCategories.put(subs.getJSONObject(j).getString("id"),
                        new String[]{subs.getJSONObject(j).getString("name"), category.getString("id")});
        }
        // The LinkedHashMap keeps the data file's order, which is the catalogue order the sections
        // list in. A repeated id replaces the earlier product but keeps its first position.
        for (JSONObject product : objects(mData.getJSONArray("products"))) mProducts.put(product.getString("id"), product);
        mUsers.addAll(objects(mData.getJSONArray("users")));
        for (JSONObject order : objects(mData.getJSONArray("orders"))) {
            // Seeded orders get subtotal, item_count and order_total computed from their items and
            // shipping_charges, with no coupon discount and no points. Each seeded order must
            // carry both of those fields.
            computeTotals(order, 0, 0);
            mOrders.add(order);
        }
        // Binds to the loopback address only. A backlog of 0 leaves the queue length to the system
        // default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
    }

    /** Starts a server on the port (0: a free one) with fresh state from shop-data.json. */
    public static ShopServer start(int port) throws IOException {
        try {
            ShopServer server = new ShopServer(port);
            server.mServer.start();
            return server;
        } catch (JSONException e) {
            throw new IOException("bad shop-data.json", e);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        // Ends in "/" because routed paths carry no leading slash. Image and product URLs append
        // to this.
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        // Stops without waiting for open exchanges, then interrupts the pool threads.
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The version name the latest-version call answers (the data file says "1.0"). */
    public synchronized void setLatestVersion(String version) {
        mLatestVersion = version;
    }

    public static void main(String[] args) throws IOException {
        // args[0] is the port, and 0 picks a free one. The base URL is printed so that the caller
        // can learn which port was chosen.
        ShopServer server = start(Integer.parseInt(args[0]));
        System.out.println(server.getBaseUrl());
    }

    // ---- HTTP plumbing ----

    private record Reply(int status, String type, byte[] body) {
    }

    private static Reply json(JSONObject body) {
        return json(200, body);
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String type, String body) {
        return new Reply(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** An HTTP error status with a JSON body {"error": message}. */
    private static Reply httpError(int status, String message) throws JSONException {
        return json(status, new JSONObject().put("error", message));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            // Query and body are merged into one map. A body parameter replaces a query parameter
            // with the same name.
            params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            synchronized (this) {
                // The leading "/" is dropped so that paths compare with Config's strings. The raw
                // path is not URL-decoded, so pincode decodes its own segment.
                reply = route(exchange.getRequestURI().getRawPath().substring(1), params);
            }
        } catch (Exception e) {
            // Any failure, including a missing JSON field, becomes a 500 whose body is the
            // exception text.
            reply = text(500, "text/plain", e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        // A length of -1 tells HttpServer there is no body. A length of 0 would mean chunked
        // encoding.
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    /**
     * "a=1&b" gives {a: "1", b: ""}. A later duplicate key wins, and URLDecoder turns "+" into a
     * space.
     */
    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The part of a Config path before its first %s. */
    private static String prefix(String path) {
        // For example, "check/%s/" gives "check/". A path without %s throws here, so both prefix
        // routes need a %s in their Config string.
        return path.substring(0, path.indexOf("%s"));
    }

    private Reply route(String path, Map<String, String> p) throws Exception {
        // The image route and the two %s routes carry values in the path, so they are matched by
        // prefix before the exact-match switch.
        if (path.startsWith("images/")) return image(path);
        if (path.startsWith(prefix(Config.URL_PINCODE)))
            return pincode(path.substring(prefix(Config.URL_PINCODE).length()).split("/", -1)[0], p);
        if (path.startsWith(prefix(Config.URL_CHECKOUT_CONFIRM)))
            return confirm(path.substring(prefix(Config.URL_CHECKOUT_CONFIRM).length()).split("/", -1), p);
        switch (path) {
            case Config.URL_HOME_PAGE: return json(homePage());
            case Config.URL_CATEGORIES:
                // Integer.MAX_VALUE lifts the limit. product_type names a product flag, or
                // "discount".
                return json(new JSONObject().put("products", productArray(section(str(p, "product_type"), Integer.MAX_VALUE))));
            case Config.URL_SUBCATEGORIES: return json(subCategoryProducts(p));
            case Config.URL_PRODUCT_DETAIL: return json(productDetail(str(p, "id")));
            case Config.URL_SEARCH: return json(search(str(p, "q")));
            case Config.URL_LOGIN: return login(p);
            case Config.URL_REGISTER: return json(register(p));
            case Config.URL_SOCIAL_LOGIN: return json(socialLogin(p));
            case Config.URL_FORGOT_PASSWORD: return json(forgotPassword(str(p, "email")));
            case Config.URL_FETCH_CART: return json(fetchCart(str(p, "token")));
            case Config.URL_ADD_TO_CART: return json(addToCart(p));
            case Config.URL_REMOVE_FROM_CART: return json(removeFromCart(p));
            case Config.URL_EMPTY_CART: return json(emptyCart(str(p, "token")));
            case Config.URL_FETCH_SHIPPING_CHARGES:
                return json(new JSONObject().put("ship_charges", mData.getString("shipping_charge"))
                        .put("free_ship_amount", mData.getString("free_shipping_amount")));
            // A cartvalue that does not parse counts as 0.
            case Config.URL_COUPON: return json(coupon(str(p, "couponcode"), number(str(p, "cartvalue"))));
            case Config.URL_POINTS: return points(p);
            case Config.URL_VALIDATE_CART: return json(validateCart(str(p, "cart_id")));
            case Config.URL_CHECKOUT: return json(checkout(p));
            case Config.URL_ADDRESS_CREATE: return json(createAddress(p));
            case Config.URL_ORDER_HISTORY: return orderHistory(str(p, "token"));
            case Config.URL_ORDER_DETAIL: return orderDetail(str(p, "token"), str(p, "order_id"));
            case Config.URL_REORDER: return reorder(str(p, "token"), str(p, "order_id"));
            case Config.URL_TRACK_ORDER: return json(trackOrder(str(p, "order_digits"), str(p, "contact")));
            case Config.URL_MYWALLET_BALANCE: return wallet(str(p, "token"));
            case Config.URL_BLOG_FEED: return text(200, "application/atom+xml", blogFeed());
            case Config.URL_LATEST_VERSION: return text(200, "text/plain", mLatestVersion);
            default: return text(404, "text/plain", "No such path: /" + path);
        }
    }

    // ---- catalogue ----

    private JSONObject homePage() throws JSONException {
        JSONObject banners = new JSONObject();
        JSONArray paths = mData.getJSONArray("banners");
        // Keys run banner1, banner2 and so on, in data order. Data paths must not start with "/",
        // because they are appended to the base URL.
        for (int i = 0; i < paths.length(); i++) banners.put("banner" + (i + 1), getBaseUrl() + paths.getString(i));
        return new JSONObject()
                .put("best_seller", productArray(section("bestseller", HOME_SECTION_SIZE)))
                .put("all_sale", productArray(section("sale", HOME_SECTION_SIZE)))
                .put("featured", productArray(section("featured", HOME_SECTION_SIZE)))
                .put("max_discount", productArray(section("discount", HOME_SECTION_SIZE)))
                .put("categories", mData.getJSONArray("categories"))
                .put("banners", banners);
    }

    /** bestseller, featured, sale: the flagged products in catalogue order; discount: discounted ones, largest first. */
    private List<JSONObject> section(String type, int limit) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : mProducts.values()) {
            // A flag missing from a product counts as false. The discount section takes only
            // products with a discount above 0.
            if ("discount".equals(type) ? discount(d) > 0 : d.optBoolean(type)) list.add(d);
        }
        // List.sort is stable, so products with equal discounts keep catalogue order.
        if ("discount".equals(type)) list.sort((a, b) -> Double.compare(discount(b), discount(a)));
        // A limit above the list size returns every match.
        return list.subList(0, Math.min(limit, list.size()));
    }

    /**
     * Percent off the MRP: mrp 400 and price 300 give 25. An MRP of 0, or one that does not parse,
     * gives 0 rather than dividing by zero.
     */
    private static double discount(JSONObject d) {
        double mrp = number(d.optString("mrp"));
        return mrp == 0 ? 0 : (mrp - number(d.optString("price"))) * 100 / mrp;
    }

    private JSONObject subCategoryProducts(Map<String, String> p) throws JSONException {
        String id = str(p, "id");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : mProducts.values()) {
            String sub = d.getString("sub_category");
            // The id may name a sub-category or its parent category.
            if (sub.equals(id) || mSubCategories.get(sub)[1].equals(id)) list.add(d);
        }
        // Pages are 1-based, and a size or page below 1, or one that does not parse, becomes 1.
        // With 25 products and size 10, page 3 holds products 21 to 25, and page 4 is empty.
        int size = Math.max(1, (int) number(p.getOrDefault("pagesize", "10")));
        int page = Math.max(1, (int) number(p.getOrDefault("page_no", "1")));
        int from = Math.min(list.size(), (page - 1) * size);
        return new JSONObject().put("products", productArray(list.subList(from, Math.min(list.size(), from + size))));
    }

    private JSONObject productDetail(String id) throws JSONException {
        // An unknown id gives empty product_details and empty similar_products rather than an
        // error.
        JSONObject d = mProducts.get(id);
        List<JSONObject> similar = new ArrayList<>();
        if (d != null) {
            String category = mSubCategories.get(d.getString("sub_category"))[1];
            for (JSONObject other : mProducts.values())
                if (other != d && mSubCategories.get(other.getString("sub_category"))[1].equals(category)) similar.add(other);
        }
        JSONArray details = new JSONArray();
        if (d != null) details.put(product(d));
        return new JSONObject().put("product_details", details).put("similar_products", productArray(similar));
    }

    private JSONObject search(String q) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String query = q.trim().toLowerCase(Locale.ROOT);
        // A blank query finds nothing rather than everything. Matching is a case-insensitive
        // substring of the name.
        if (!query.isEmpty())
            for (JSONObject d : mProducts.values())
                if (d.getString("name").toLowerCase(Locale.ROOT).contains(query)) found.add(d);
        return new JSONObject().put("products", productArray(found));
    }

    /** A product as Product.parseJSON reads it; numbers are sent as strings. */
    private JSONObject product(JSONObject d) throws JSONException {
        String id = d.getString("id");
        return new JSONObject().put("id", id).put("name", d.getString("name"))
                .put("image", getBaseUrl() + "images/products/" + id + ".png")
                .put("thumbnail", getBaseUrl() + "images/products/" + id + "_thumb.png")
                .put("form1_mrp", d.getString("mrp")).put("form1_selling_price", d.getString("price"))
                .put("form1_description", d.getString("form"))
                .put("url", getBaseUrl() + "product/" + id + "/")
                .put("sub_category", mSubCategories.get(d.getString("sub_category"))[0])
                .put("rating_total", d.getString("rating"))
                .put("is_on_sale", d.optBoolean("sale")).put("is_out_of_stock", d.optBoolean("out_of_stock"))
                .put("description", d.getString("description"));
    }

    private JSONArray productArray(List<JSONObject> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject d : list) array.put(product(d));
        return array;
    }

    // ---- accounts ----

    /** By username or email (emails ignore case). */
    private JSONObject findUser(String name) {
        for (JSONObject u : mUsers)
            if (u.optString("username").equals(name) || u.optString("email").equalsIgnoreCase(name)) return u;
        return null;
    }

    private JSONObject userOf(String token) {
        String name = mTokens.get(token);
        // An unknown or empty token gives null, which callers treat as a guest or answer with 401.
        return name == null ? null : findUser(name);
    }

    private Reply login(Map<String, String> p) throws JSONException {
        JSONObject u = findUser(str(p, "username"));
        // Social-login accounts have no password, so they can never pass here. Failure is an HTTP
        // 401, unlike register's errors, which come back as 200 with an "error" field.
        if (u == null || !u.has("password") || !u.getString("password").equals(str(p, "password")))
            return httpError(401, "Invalid username or password");
        return json(session(u, str(p, "cart_id")));
    }

    /** Makes a token for the user, joins the guest cart to the user's cart, and answers what the logins read. */
    private JSONObject session(JSONObject u, String guestCartId) throws JSONException {
        // Every login makes a new token. Earlier tokens are never removed, so they stay valid.
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, u.getString("username"));
        String userKey = cartKey(token);
        // A cart_id that is itself a login token is not a guest cart and is left alone. The guest
        // cart is taken out of mCarts so that it cannot be joined twice.
        List<JSONObject> guestLines = guestCartId.isEmpty() || mTokens.containsKey(guestCartId) ? null : mCarts.remove(guestCartId);
        if (guestLines != null)
            for (JSONObject line : guestLines)
                addLine(cart(userKey), line.getString("product"), line.getString("type"), line.getInt("quantity"), line.getString("price"), false);
        return new JSONObject().put("token", token).put("user", u.getString("username")).put("username", u.getString("username"))
                .put("email", u.getString("email")).put("address", u.getJSONArray("addresses"));
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String username = str(p, "username").trim(), email = str(p, "email").trim(), password = str(p, "password1");
        String invite = str(p, "invite_code").trim();
        JSONObject referrer = null;
        // The invite code is the referrer's user name: what the app's Refer & Earn screen shows.
        for (JSONObject u : mUsers) if (!invite.isEmpty() && u.getString("username").equalsIgnoreCase(invite)) referrer = u;
        // The checks run in this order, and the first one that fails gives the message.
        String error = username.isEmpty() || password.isEmpty() ? "Username and password are required"
                : !password.equals(str(p, "password2")) ? "Passwords do not match"
                : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Enter a valid email address"
                : findUser(username) != null || findUser(email) != null ? "An account with this email already exists"
                : !invite.isEmpty() && referrer == null ? "Unknown invite code" : null;
        if (error != null) return new JSONObject().put("error", error);
        JSONObject u = new JSONObject().put("username", username).put("password", password).put("email", email)
                .put("phone", str(p, "phone")).put("wallet", 0).put("addresses", new JSONArray());
        mUsers.add(u);
        // The referral credit is paid only once every check has passed.
        if (referrer != null) referrer.put("wallet", referrer.getDouble("wallet") + mData.getDouble("referral_credit"));
        return session(u, str(p, "cart_id"));
    }

    /** Signs in the account with that email, making one (without a password) the first time. */
    private JSONObject socialLogin(Map<String, String> p) throws JSONException {
        String email = str(p, "email").trim();
        if (email.isEmpty()) return new JSONObject().put("error", "No email from the provider");
        JSONObject u = findUser(email);
        if (u == null) {
            // The email doubles as the username. provider and uid are stored only when the account
            // is first created.
            u = new JSONObject().put("username", email).put("email", email).put("phone", "").put("wallet", 0)
                    .put("addresses", new JSONArray()).put("provider", str(p, "provider")).put("uid", str(p, "uid"));
            mUsers.add(u);
        }
        return session(u, str(p, "cart_id"));
    }

    private JSONObject forgotPassword(String email) throws JSONException {
        JSONObject u = findUser(email.trim());
        // findUser also matches usernames, so this second check sends 404 unless the text matched
        // an email.
        return u != null && u.getString("email").equalsIgnoreCase(email.trim())
                ? new JSONObject().put("status_code", "200").put("message", "Reset link sent to " + u.getString("email"))
                : new JSONObject().put("status_code", "404").put("message", "No account with this email");
    }

    private JSONObject createAddress(Map<String, String> p) throws JSONException {
        // Checked before the token, so guests and users get the same 400.
        if (str(p, "shipping_address_1").trim().isEmpty() || str(p, "shipping_zip").trim().isEmpty())
            return new JSONObject().put("status_code", "400").put("message", "Address and pincode are required");
        JSONObject u = userOf(str(p, "token"));
        if (u != null) { // a guest's address only travels with its order
            JSONObject address = new JSONObject().put("user", u.getString("username"))
                    .put("email", str(p, "email")).put("phone", str(p, "phone"));
            for (String key : new String[]{"shipping_name", "shipping_address_1", "shipping_address_2", "shipping_city",
                    "shipping_state", "shipping_country", "shipping_zip"})
                address.put(key, str(p, key));
            // The logins return this array, newest first.
            JSONArray addresses = new JSONArray().put(address); // the newest first: the logins send it
            for (JSONObject old : objects(u.getJSONArray("addresses"))) addresses.put(old);
            u.put("addresses", addresses);
        }
        return new JSONObject().put("status_code", "200").put("message", "Address saved");
    }

    private Reply wallet(String token) throws JSONException {
        JSONObject u = userOf(token);
        if (u == null) return httpError(401, "Please log in");
        // money gives "120" or "120.50".
        return json(new JSONObject().put("current_balance", money(u.getDouble("wallet")))
                .put("minimum_redeem_amount", mData.getString("minimum_redeem_amount")));
    }

    // ---- cart ----

    /** An account's cart outlives its tokens; anything else names a guest cart. */
    private String cartKey(String token) {
        String name = mTokens.get(token);
        // For example, a token of user NAME gives "user:NAME". An empty or unknown token is itself
        // the key.
        return name != null ? "user:" + name : token;
    }

    private List<JSONObject> cart(String key) {
        // Creates an empty cart on first use. Read-only paths use getOrDefault instead, so that
        // they create nothing.
        return mCarts.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static JSONObject findLine(List<JSONObject> lines, String productId, String type) throws JSONException {
        for (JSONObject line : lines)
            if (line.getString("product").equals(productId) && line.getString("type").equals(type)) return line;
        return null;
    }

    /** Sets (replace) or raises the quantity of the line for that product and type, making it at that price if new. */
    private static void addLine(List<JSONObject> lines, String productId, String type, int quantity, String price,
                                boolean replace) throws JSONException {
        JSONObject line = findLine(lines, productId, type);
        if (line == null) lines.add(new JSONObject().put("product", productId).put("type", type).put("quantity", quantity).put("price", price));
        else line.put("quantity", replace ? quantity : line.getInt("quantity") + quantity);
    }

    private JSONObject fetchCart(String token) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject line : mCarts.getOrDefault(cartKey(token), new ArrayList<>())) {
            JSONObject d = mProducts.get(line.getString("product"));
            items.put(new JSONObject().put("product", line.getString("product")).put("quantity", String.valueOf(line.getInt("quantity")))
                    .put("item_price", line.getString("price")).put("item_mrp", d.getString("mrp"))
                    .put("product_type", line.getString("type")).put("name", d.getString("name"))
                    .put("img_url", getBaseUrl() + "images/products/" + d.getString("id") + ".png"));
        }
        return new JSONObject().put("status_code", "200").put("cart_items", items);
    }

    private JSONObject addToCart(Map<String, String> p) throws JSONException {
        JSONObject d = mProducts.get(str(p, "id"));
        if (d == null) return new JSONObject().put("error", "No such product");
        if (d.optBoolean("out_of_stock")) return new JSONObject().put("error", d.getString("name") + " is out of stock");
        // A fractional quantity is truncated, so "2.7" becomes 2. Text that does not parse becomes
        // 0 and is refused.
        int quantity = (int) number(p.getOrDefault("quantity", "1"));
        if (quantity < 1) return new JSONObject().put("error", "Quantity must be at least 1");
        String token = str(p, "token");
        // The caller must send this cart_id back to keep using the guest cart. A logged-in token
        // is returned unchanged.
        if (token.isEmpty()) token = "cart-" + UUID.randomUUID().toString().substring(0, 8); // a new guest cart
        String type = str(p, "product_type").isEmpty() ? d.getString("form") : str(p, "product_type");
        List<JSONObject> lines = cart(cartKey(token));
        // update=1 sets the quantity, and anything else adds to it.
        addLine(lines, d.getString("id"), type, quantity, d.getString("price"), "1".equals(p.get("update")));
        return new JSONObject().put("status_code", "200").put("cart_id", token);
    }

    private JSONObject removeFromCart(Map<String, String> p) throws JSONException {
        List<JSONObject> lines = mCarts.get(cartKey(str(p, "token")));
        if (lines == null) return new JSONObject().put("status_code", "404").put("message", "No such cart");
        String type = str(p, "product_type");
        for (Iterator<JSONObject> it = lines.iterator(); it.hasNext(); ) {
            JSONObject line = it.next();
            // An empty product_type removes the product's lines in every type. A product that is
            // not in the cart still gets 200.
            if (line.getString("product").equals(str(p, "id")) && (type.isEmpty() || line.getString("type").equals(type))) it.remove();
        }
        return new JSONObject().put("status_code", "200");
    }

    private JSONObject emptyCart(String token) throws JSONException {
        mCarts.remove(cartKey(token));
        return new JSONObject().put("status_code", "200");
    }

    /** The pincode is the path's %s, else the pincode parameter. */
    private Reply pincode(String fromPath, Map<String, String> p) throws JSONException {
        // The path segment is URL-decoded here because route works on the raw path.
        String pincode = (fromPath.isEmpty() ? str(p, "pincode") : URLDecoder.decode(fromPath, StandardCharsets.UTF_8)).trim();
        boolean served = false;
        JSONArray pincodes = mData.getJSONArray("pincodes");
        for (int i = 0; i < pincodes.length(); i++) served |= pincodes.getString(i).equals(pincode);
        return json(new JSONObject().put("response", served ? "1" : "0"));
    }

    /** responsecode "1000" when the code exists and the cart value reaches its minimum. */
    private JSONObject coupon(String code, double cartValue) throws JSONException {
        JSONObject c = null;
        for (JSONObject each : objects(mData.getJSONArray("coupons")))
            if (each.getString("code").equalsIgnoreCase(code.trim())) c = each;
        if (c == null) return new JSONObject().put("responsecode", "1001").put("msg", "Invalid coupon code");
        // The minimum is inclusive: a cart value equal to it passes.
        if (cartValue < number(c.getString("minimum")))
            return new JSONObject().put("responsecode", "1002").put("msg", "Coupon " + c.getString("code")
                    + " needs a cart value of at least Rs. " + c.getString("minimum"));
        double deduct = number(c.getString("deduct"));
        // Shipping is judged on the cart value less the deduction. With a free-shipping amount of
        // 500, a cart of 520 and a deduction of 50 leave 470, so shipping is charged. Unlike
        // checkout, points are not counted and there is no lower bound.
        String shipping = cartValue - deduct < number(mData.getString("free_shipping_amount")) ? mData.getString("shipping_charge") : "0";
        return new JSONObject().put("responsecode", "1000").put("msg", "Coupon applied: Rs. " + money(deduct) + " off")
                .put("coupondata", new JSONObject().put("coupon_code", c.getString("code")))
                .put("od", new JSONObject().put("deducted_amount", money(deduct)).put("shipping", shipping));
    }

    private Reply points(Map<String, String> p) throws JSONException {
        JSONObject u = userOf(str(p, "token"));
        if (u == null) return httpError(401, "Please log in");
        double cartValue = number(str(p, "cart_value")), points = number(str(p, "points_applied"));
        // The checks allow equality: with a wallet of 120 and a cart of 300, applying 100 points
        // gives a total of 200.
        String refusal = points <= 0 ? "Enter the points to apply"
                : points > u.getDouble("wallet") ? "Points exceed your wallet balance"
                : points > cartValue ? "Points exceed the cart value" : null;
        if (refusal != null) return json(new JSONObject().put("status_code", "400").put("validate_message", refusal));
        return json(new JSONObject().put("status_code", "200").put("points_applied", money(points))
                .put("cart_total", money(cartValue - points)).put("validate_message", money(points) + " points applied"));
    }

    /** Lines whose product went out of stock, or whose price differs from the price the line was added at. */
    private JSONObject validateCart(String cartId) throws JSONException {
        JSONArray changed = new JSONArray(), out = new JSONArray();
        // Works for a login token or a guest cart id, since cartKey maps either.
        for (JSONObject line : mCarts.getOrDefault(cartKey(cartId), new ArrayList<>())) {
            JSONObject d = mProducts.get(line.getString("product"));
            // Out of stock takes precedence over a price change. Prices are compared as numbers,
            // so "280" and "280.00" count as equal.
            if (d.optBoolean("out_of_stock")) out.put(product(d));
            else if (number(d.getString("price")) != number(line.getString("price"))) changed.put(product(d));
        }
        return new JSONObject().put("status_code", "200").put("price_changed_products", changed).put("out_of_stock_products", out);
    }

    // ---- orders ----

    private JSONObject findOrder(String id) throws JSONException {
        for (JSONObject o : mOrders) if (o.getString("id").equals(id)) return o;
        return null;
    }

    /** Sets subtotal, order_total and item_count from the items, the shipping charge, a coupon discount and points. */
    private static void computeTotals(JSONObject order, double discount, double points) throws JSONException {
        double subtotal = 0;
        int count = 0;
        // The order must carry shipping_charges before this is called. For example, items 2×150
        // and 1×99.5 give a subtotal of 399.50 and a count of 3. With a discount of 50, 20 points
        // and shipping of 40, the total is 369.50.
        for (JSONObject item : objects(order.getJSONArray("items"))) {
            subtotal += item.getInt("quantity") * number(item.getString("price"));
            count += item.getInt("quantity");
        }
        order.put("subtotal", money(subtotal)).put("discount", money(discount)).put("points_applied", money(points))
                .put("item_count", String.valueOf(count))
                .put("order_total", money(subtotal - discount - points + number(order.getString("shipping_charges"))));
    }

    /** Creates a pending order from the cart; confirm places it. */
    private JSONObject checkout(Map<String, String> p) throws JSONException {
        // cart_id picks the cart when given, else the token's own cart. The user always comes from
        // the token.
        String key = cartKey(str(p, "cart_id").isEmpty() ? str(p, "token") : str(p, "cart_id"));
        List<JSONObject> lines = mCarts.getOrDefault(key, new ArrayList<>());
        if (lines.isEmpty()) return new JSONObject().put("status_code", "400").put("message", "Your cart is empty");
        JSONObject u = userOf(str(p, "token"));
        double subtotal = 0;
        JSONArray items = new JSONArray();
        for (JSONObject line : lines) {
            subtotal += line.getInt("quantity") * number(line.getString("price"));
            // Lines are copied, so later cart edits leave the order unchanged.
            items.put(new JSONObject(line.toString()));
        }
        double discount = 0;
        if (!str(p, "couponcode").isEmpty()) {
            // The coupon is checked again against the server's own subtotal.
            JSONObject c = coupon(str(p, "couponcode"), subtotal);
            if (!c.getString("responsecode").equals("1000")) return new JSONObject().put("status_code", "400").put("message", c.getString("msg"));
            discount = number(c.getJSONObject("od").getString("deducted_amount"));
        }
        // Guests cannot apply points. Points are capped by both the wallet and the amount left
        // after the coupon. The wallet itself changes only at confirm.
        double points = u == null ? 0 : number(str(p, "points_applied"));
        if (u != null && points > Math.min(u.getDouble("wallet"), subtotal - discount))
            return new JSONObject().put("status_code", "400").put("message", "Points exceed your wallet balance");
        // As the app: shipping is judged on the total after coupon and points, and none is due at 0 or less.
        double net = subtotal - discount - points;
        // The next id is the last order's id plus 1, so the data needs at least one order, and ids
        // must be integers.
        String id = String.valueOf(Integer.parseInt(mOrders.get(mOrders.size() - 1).getString("id")) + 1);
        JSONObject order = new JSONObject().put("id", id).put("order_number", "HT" + id).put("trans_id", "TXN" + id)
                .put("user", u == null ? "" : u.getString("username")).put("cart", key)
                .put("date", LocalDate.now().toString()).put("order_status", "Pending")
                .put("payment_method", str(p, "payment_method")).put("items", items)
                .put("shipping_charges", 0 < net && net < number(mData.getString("free_shipping_amount")) ? mData.getString("shipping_charge") : "0");
        for (String field : new String[]{"email", "phone", "shipping_name", "shipping_address_1", "shipping_address_2",
                "shipping_city", "shipping_state", "shipping_country", "shipping_zip"})
            order.put(field, str(p, field));
        computeTotals(order, discount, points);
        mOrders.add(order);
        return new JSONObject().put("status_code", "200").put("order_id", id).put("trans_id", order.getString("trans_id"));
    }

    /** Path parts: order id, transaction id, cart id, payment method. Places the pending order. */
    private Reply confirm(String[] parts, Map<String, String> p) throws JSONException {
        // The order_id parameter wins over the path. trans_id falls back to the path only when the
        // path has a second part.
        String id = str(p, "order_id").isEmpty() ? parts[0] : str(p, "order_id");
        String transId = str(p, "trans_id").isEmpty() && parts.length > 1 ? parts[1] : str(p, "trans_id");
        JSONObject order = findOrder(id);
        // Only a pending order with the matching transaction id is placed. A second confirm gets
        // 404, so points are not moved twice.
        if (order == null || !order.getString("order_status").equals("Pending") || !order.getString("trans_id").equals(transId))
            return json(new JSONObject().put("status_code", "404").put("message", "No pending order " + id));
        order.put("order_status", "Processing");
        // The cart is cleared only now, so an unconfirmed checkout leaves it intact.
        mCarts.remove(order.getString("cart"));
        JSONObject u = findUser(order.getString("user"));
        double applied = number(order.getString("points_applied")), earned = 0;
        if (u != null) {
            // Shipping is left out of the earning base. For example, a subtotal of 400, a discount
            // of 50, 20 points applied and 5 percent give floor(330 × 5 / 100) = 16.
            earned = Math.floor((number(order.getString("subtotal")) - number(order.getString("discount")) - applied)
                    * mData.getDouble("points_percent") / 100);
            u.put("wallet", u.getDouble("wallet") - applied + earned);
        }
        return json(new JSONObject().put("status_code", "200").put("order_no", order.getString("order_number"))
                .put("points_earned", money(earned)).put("points_applied", money(applied)));
    }

    /** The Order fields of a placed order. */
    private static JSONObject orderFields(JSONObject o) throws JSONException {
        JSONObject fields = new JSONObject();
        for (String key : new String[]{"id", "order_number", "date", "order_status", "order_total", "item_count", "email", "phone",
                "shipping_name", "shipping_zip", "shipping_address_1", "shipping_city", "shipping_state", "payment_method", "shipping_charges"})
            fields.put(key, o.optString(key));
        return fields;
    }

    /** The user's placed orders (pending ones are not), newest first. */
    private Reply orderHistory(String token) throws JSONException {
        JSONObject u = userOf(token);
        if (u == null) return httpError(401, "Please log in");
        JSONArray orders = new JSONArray();
        // Orders are appended as they are made, so walking backwards lists the newest first.
        for (int i = mOrders.size() - 1; i >= 0; i--) {
            JSONObject o = mOrders.get(i);
            if (o.getString("user").equals(u.getString("username")) && !o.getString("order_status").equals("Pending"))
                orders.put(orderFields(o));
        }
        return json(new JSONObject().put("status_code", "200").put("orders", orders));
    }

    private JSONObject usersOrder(JSONObject u, String orderId) throws JSONException {
        JSONObject o = findOrder(orderId);
        // Another user's order gives null, so it gets the same 404 as an unknown id.
        return o != null && o.getString("user").equals(u.getString("username")) ? o : null;
    }

    private Reply orderDetail(String token, String orderId) throws JSONException {
        JSONObject u = userOf(token);
        if (u == null) return httpError(401, "Please log in");
        JSONObject o = usersOrder(u, orderId);
        if (o == null) return json(new JSONObject().put("status_code", "404").put("message", "No such order"));
        JSONArray items = new JSONArray();
        for (JSONObject item : objects(o.getJSONArray("items"))) {
            JSONObject d = mProducts.get(item.getString("product"));
            String id = d.getString("id");
            items.put(new JSONObject().put("id", id).put("order_number", o.getString("order_number"))
                    .put("name", d.getString("name")).put("quantity", String.valueOf(item.getInt("quantity")))
                    .put("image", getBaseUrl() + "images/products/" + id + ".png")
                    .put("thumbnail", getBaseUrl() + "images/products/" + id + "_thumb.png")
                    .put("form_description", new JSONObject().put("form_mrp", d.getString("mrp"))
                            .put("form_selling_price", item.getString("price")).put("desc", item.optString("type", d.getString("form")))));
        }
        return json(new JSONObject().put("status_code", "200").put("order_details", orderFields(o)).put("order_items", items));
    }

    /** Adds the order's lines to the user's cart at the prices paid then (validate-cart shows what changed since). */
    private Reply reorder(String token, String orderId) throws JSONException {
        JSONObject u = userOf(token);
        if (u == null) return httpError(401, "Please log in");
        JSONObject o = usersOrder(u, orderId);
        if (o == null) return json(new JSONObject().put("status_code", "404").put("message", "No such order"));
        for (JSONObject item : objects(o.getJSONArray("items"))) {
            String productId = item.getString("product");
            // cartKey of a login token is the account cart, so quantities add to any matching
            // lines there.
            addLine(cart(cartKey(token)), productId, item.optString("type", mProducts.get(productId).getString("form")),
                    item.getInt("quantity"), item.getString("price"), false);
        }
        // Returns the token as cart_id.
        return json(new JSONObject().put("status_code", "200").put("cart_id", token));
    }

    /** A placed order whose number has those digits and whose phone matches the contact. */
    private JSONObject trackOrder(String orderDigits, String contact) throws JSONException {
        String digits = orderDigits.replaceAll("\\D", ""), phone = lastTen(contact);
        JSONObject found = null;
        for (JSONObject o : mOrders)
            if (!digits.isEmpty() && !phone.isEmpty() && !o.getString("order_status").equals("Pending")
                    && o.getString("order_number").replaceAll("\\D", "").equals(digits)
                    && lastTen(o.getString("phone")).equals(phone)) found = o;
        if (found == null)
            return new JSONObject().put("status_code", "404").put("success", false).put("message", "Sorry! No match found in processed orders");
        // A placed order without courier is reported with status 201 and success false.
        if (!found.has("courier"))
            return new JSONObject().put("status_code", "201").put("success", false)
                    .put("message", "Order " + found.getString("order_number") + " is " + found.getString("order_status").toLowerCase(Locale.ROOT)
                            + "; tracking info will update soon");
        // An order that has a courier must also have shipped_on and awb.
        String html = "<h3>Order " + found.getString("order_number") + "</h3><p>Status: " + found.getString("order_status")
                + " on " + found.getString("shipped_on") + "</p><p>Courier: " + found.getString("courier") + ", AWB "
                + found.getString("awb") + "</p><p>Deliver to: " + found.getString("shipping_name") + ", "
                + found.getString("shipping_city") + " " + found.getString("shipping_zip") + "</p>";
        return new JSONObject().put("status_code", "200").put("success", true).put("message", html);
    }

    /** The phone number's digits without a country code. */
    private static String lastTen(String phone) {
        String digits = phone.replaceAll("\\D", "");
        // For example, "+1 (555) 010-2345" becomes "15550102345" and then "5550102345".
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    // ---- blog feed and images ----

    private String blogFeed() throws JSONException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n")
                .append("<title>Shop blog</title>\n<id>").append(getBaseUrl()).append(Config.URL_BLOG_FEED).append("</id>\n");
        JSONArray entries = mData.getJSONArray("blog");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            xml.append("<entry>\n<id>").append(getBaseUrl()).append("blog/").append(i + 1).append("/</id>\n")
                    .append("<title>").append(xmlEscape(e.getString("title"))).append("</title>\n")
                    .append("<updated>").append(e.getString("updated")).append("</updated>\n")
                    .append("<author><name>").append(xmlEscape(e.getString("author"))).append("</name></author>\n")
                    .append("<summary type=\"html\">").append(xmlEscape(e.getString("summary"))).append("</summary>\n</entry>\n");
        }
        return xml.append("</feed>\n").toString();
    }

    private static String xmlEscape(String s) {
        // "&" is replaced first so that the entities added after it are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A small PNG of one colour picked from the path's hash. */
    private static Reply image(String path) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        // Any name under images/ gets an image. String.hashCode is fixed by the language, so a
        // path gets the same hue on every run. The low 16 bits map the hue into [0, 1).
        Color colour = Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    // ---- small helpers ----

    private static String str(Map<String, String> p, String key) {
        // Never null, so callers may trim or test for empty directly.
        return p.getOrDefault(key, "");
    }

    /** The number in the text, 0 when there is none. */
    private static double number(String s) {
        try {
            // "12abc", null and "" all give 0.
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** "280" for whole amounts, else two decimals ("279.50"). */
    private static String money(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.2f", v);
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        // Throws if an element is not an object.
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }
}
