// Stand-in for Play Billing's ProductDetails (a one-time product; the price follows from the id's number).
package unnamed;

import java.util.Locale;
import java.util.UUID;

public class ProductDetails {
    private final String productId;
    final String productType;
    private final String productDetailsToken;
    private final OneTimeOffer oneTimeOffer;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        productDetailsToken = UUID.nameUUIDFromBytes(productId.getBytes()).toString();
        // The price comes from the digits of the id, not from a Play listing: "gems500" gives 500
        // / 10 - 1 = 49 cents, so "$0.49". An id with no digits throws here.
        int units = Integer.parseInt(productId.replaceAll("\\D", ""));
        oneTimeOffer = new OneTimeOffer(String.format(Locale.US, "$%.2f", (units / 10 - 1) / 100.0));
    }

    public String getProductId() {
        return productId;
    }

    public OneTimeOffer getOneTimeOffer() {
        return oneTimeOffer;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + productId + "', productType='" + productType
                + "', productDetailsToken='" + productDetailsToken + "', formattedPrice='" + oneTimeOffer.formattedPrice + "'}";
    }

    public static class OneTimeOffer {
        private final String formattedPrice;

        OneTimeOffer(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
