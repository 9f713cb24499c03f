// Stand-in: GameBuyDialog's name for Play Billing's ProductDetails.
package unnamed

typealias ProductInfo = ProductDetails
