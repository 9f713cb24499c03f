// Stand-in for Play Billing's AcknowledgePurchaseParams.
package unnamed;

public class AcknowledgeParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgeParams params = new AcknowledgeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Unlike Play Billing, a missing token isn't rejected here.
         */
        public AcknowledgeParams build() {
            return params;
        }
    }
}
