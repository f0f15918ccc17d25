package ralvivex.com;

import ralvivex.com.env.ProductType;

/**
 * Build settings of this app. It is the STANDARD product: lesson audio is downloaded, and a
 * failed download is reported to the user.
 */
public final class BuildConfig {
    public static final ProductType PRODUCT_TYPE = ProductType.STANDARD;
}
