/*
 * Shows a full-width dialog anchored to the bottom of the screen, offering four one-time coin
 * packs and running their purchase through a BillingManager. connectBilling must be called first:
 * it creates the billing client, connects, sets the ad flag from a subscription query and notifies
 * the game listener. Each show() then queries the four product ids, stores each product with a
 * token cut from its text form and fills in the prices. A tapped option sets selectedOption, and
 * the purchase button launches the flow for that pack. The updates listener adds coins to the
 * shared unusedCountN balance and dismisses the dialog, or polls in-app purchases once after a
 * non-zero result.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.galravia.voice.R
import com.galravia.voice.VoiceApplication

class GameBuyDialog @JvmOverloads constructor(context: Context, themeResId: Int = 0) : Dialog(context, R.style.Theme_Dialog_Fullscreen) {
    private var coinsText: AppCompatTextView? = null
    private var price1000Text: AppCompatTextView? = null
    private var price3000Text: AppCompatTextView? = null
    private var price5000Text: AppCompatTextView? = null
    private var price10000Text: AppCompatTextView? = null
    /**
     * Main-looper handler used only to post and cancel pollRunnable.
     */
    private var handler: Handler? = null

    private var option0View: View? = null
    private var option1View: View? = null
    private var option2View: View? = null
    private var option3View: View? = null

    /**
     * Values 0 to 3 map to the 1000, 3000, 5000 and 10000 packs; it starts at 0, so pressing
     * purchase without tapping an option buys the first pack if it has loaded.
     */
    private var selectedOption: Int = 0
    /**
     * Reset in every show(); once true, later non-zero billing results no longer schedule a poll.
     */
    private var purchaseSucceeded: Boolean = false

    var adNoticeText: AppCompatTextView? = null

    private var billingClient: BillingManager? = null
    /**
     * True only when the subscription query returns 0; the same value is copied to
     * VoiceApplication.instance.isReady.
     */
    private var adEnabled: Boolean = false
    private var product1000: ProductInfo? = null
    private var product3000: ProductInfo? = null
    private var product5000: ProductInfo? = null
    private var product10000: ProductInfo? = null
    private var dismissListener: PurchaseListener? = null
    /**
     * At most one poll is pending, because any earlier one is removed before a new one is posted,
     * when a purchase is consumed, and in release().
     */
    private var pollRunnable: Runnable? = null
    private var flowFinished: Boolean = false
    private var gameListener: GameCallBack? = null
    private var products: ArrayList<ProductInfo> = arrayListOf()
    private var activity: Activity? = null

    /**
     * These stay empty until show() has loaded the matching product, so a flow launched earlier
     * would receive an empty token.
     */
    private var token1000 = ""
    private var token3000 = ""
    private var token5000 = ""
    private var token10000 = ""
    private var progressDialog: ProgressDialog? = null
    /**
     * The window is forced non-null here: it fills the width, wraps its content's height and sits
     * at the bottom.
     */
    init {
        setContentView(R.layout.dialog_game_buy)
        val window = this.window
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM)

        coinsText = findViewById(R.id.tvCoins)
        price1000Text = findViewById(R.id.tvPrice1000)
        price3000Text = findViewById(R.id.tvPrice3000)
        price5000Text = findViewById(R.id.tvPrice5000)
        price10000Text = findViewById(R.id.tvPrice10000)
        handler = Handler(Looper.getMainLooper())

        option0View = findViewById(R.id.layoutOption1000)
        option0View?.setOnClickListener(this::onOption0Clicked)
        option1View = findViewById(R.id.layoutOption3000)
        option1View?.setOnClickListener(this::onOption1Clicked)
        option2View = findViewById(R.id.layoutOption5000)
        option2View?.setOnClickListener(this::onOption2Clicked)
        option3View = findViewById(R.id.layoutOption10000)
        option3View?.setOnClickListener(this::onOption3Clicked)
        findViewById<View>(R.id.btnPurchase)?.setOnClickListener(this::onPurchaseClicked)
        adNoticeText = findViewById(R.id.adNoticeText)
        // Tapping the ad notice acts as the close control and reports a cancel.
        adNoticeText?.setOnClickListener(this::onCloseClicked)
    }


    /**
     * Each option handler clears all four highlights before marking the tapped view; the view must
     * be non-null or the call throws.
     */
    fun onOption0Clicked(view: View?) {
        resetOptionBackgrounds()
        selectedOption = 0
        view!!.setBackgroundResource(R.drawable.selected_option_bg)
    }

    fun onOption1Clicked(view: View?) {
        resetOptionBackgrounds()
        selectedOption = 1
        view!!.setBackgroundResource(R.drawable.selected_option_bg)
    }

    fun onOption2Clicked(view: View?) {
        resetOptionBackgrounds()
        selectedOption = 2
        view!!.setBackgroundResource(R.drawable.selected_option_bg)
    }

    fun onOption3Clicked(view: View?) {
        resetOptionBackgrounds()
        selectedOption = 3
        view!!.setBackgroundResource(R.drawable.selected_option_bg)
    }

    /**
     * If the chosen product has not loaded or no billing client exists, the tap does nothing.
     */
    fun onPurchaseClicked(view: View?) {
        when (selectedOption) {
            0 -> {
                product1000?.let {
                    billingClient?.launchBillingFlow(it,token1000)
                }
            }

            1 -> {
                product3000?.let {
                    billingClient?.launchBillingFlow(it,token3000)
                }
            }

            2 -> {
                product5000?.let {
                    billingClient?.launchBillingFlow(it,token5000)
                }
            } 
            3 -> {
                product10000?.let {
                    billingClient?.launchBillingFlow(it,token10000)
                }
            } 
        }
    }

    /**
     * The listener hears onCancel before the dialog is dismissed.
     */
    fun onCloseClicked(view: View?) {
        dismissListener?.onCancel()
        dismiss()
    }

    /**
     * Reconnects only when a client exists but is disconnected, and then queries only if the
     * connection code is 0, so on any other code the callback is never invoked. With no client at
     * all, queryProducts does nothing and the callback is also never invoked.
     */
    fun ensureBillingReady(list: ArrayList<String>, function: (List<ProductInfo>?) -> Unit) {
        if (billingClient != null && !billingClient!!.isConnected) {
            billingClient?.startConnection {
                if (it == 0) {
                    queryProducts(list, function)
                }
            }
        } else {
            queryProducts(list, function)
        }
    }

    /**
     * Passes the product list on response code 0 and null on any other code.
     */
    private fun queryProducts(list: ArrayList<String>, function: (List<ProductInfo>?) -> Unit) {
        billingClient?.querySkuDetails(list) { billingResult, products ->
            if (billingResult.responseCode == 0) {
                function(products)
            } else {
                function(null)
            }
        }
    }

    /**
     * Keeps the activity, which show() needs for the loading spinner and for switching to the UI
     * thread when it sets the prices.
     */
    fun connectBilling(activity: Activity) {
        this.activity = activity
        billingClient =
            BillingManager(activity, object : BillingManager.UpdatesListener {
                override fun onPurchaseConsumed(code: Int, success: Boolean, sku: String) {
                    // A zero code means the purchase was consumed, so any pending poll is
                    // cancelled first.
                    if (code == 0) {
                        pollRunnable?.let {
                            handler?.removeCallbacks(it)
                        }
                        if (success) {
                            // The credit comes from the sku: for example, one_time_3000 adds 3200
                            // to unusedCountN, and any unknown sku adds 1200, the same as the
                            // smallest pack.
                            when (sku) {
                                "one_time_1000" -> {
                                    VoiceApplication.instance.unusedCountN += 1200
                                }
                                "one_time_3000" -> {
                                    VoiceApplication.instance.unusedCountN += 3200
                                }
                                "one_time_5000" -> {
                                    VoiceApplication.instance.unusedCountN += 5200
                                }
                                "one_time_10000" -> {
                                    VoiceApplication.instance.unusedCountN += 11000
                                }
                                else -> {
                                    VoiceApplication.instance.unusedCountN += 1200
                                }
                            }
                        } else {
                            // When success is false the amount follows the option on screen
                            // instead; for example, selectedOption 3 adds 11000.
                            when (selectedOption) {
                                0 -> {
                                    VoiceApplication.instance.unusedCountN += 1200
                                }
                                1 -> {
                                    VoiceApplication.instance.unusedCountN += 3200
                                }
                                2 -> {
                                    VoiceApplication.instance.unusedCountN += 5200
                                }
                                3 -> {
                                    VoiceApplication.instance.unusedCountN += 11000
                                }
                            }
                        }
                        // Marks the purchase as done so that non-zero results for the rest of this
                        // showing skip the poll.
                        purchaseSucceeded = true
                        try {
                            progressDialog?.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // The balance update and the dismissal are posted through the view so they
                        // run on its UI thread, showing the new unusedCountN.
                        coinsText?.post {
                            coinsText?.setText(
                                String.format(
                                    this@GameBuyDialog.context.resources.getString(R.string.min_buy_des),
                                    VoiceApplication.instance.unusedCountN
                                )
                            )
                            dismiss()
                        }
                        // onPurchased is called at once, so it can run before the posted text
                        // update and dismissal.
                        dismissListener?.onPurchased()
                    } else {
                        // A non-zero code schedules a poll only if none has run during this
                        // showing and nothing was credited; otherwise it just closes any spinner.
                        if (!flowFinished && !purchaseSucceeded) {
                            pollRunnable?.let {
                                handler?.removeCallbacks(it)
                            }

                            // Re-check in-app purchases shortly after the flow reports a non-OK result
                            pollRunnable = Runnable {
                                // The poll runs only while the dialog is still showing. It opens a
                                // spinner and dismisses it only when the query callback reports 1,
                                // so other results leave the spinner up until a later consume or
                                // non-zero result closes it.
                                if (this@GameBuyDialog.isShowing) {
                                    progressDialog = ProgressDialog.show(
                                        activity,
                                        "",
                                        this@GameBuyDialog.context.resources.getString(R.string.loading),
                                        true
                                    )

                                    billingClient?.queryInAppPurchases(false) {
                                        if (it == 1) {
                                            try {
                                                progressDialog?.dismiss()
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        }
                                    }
                                }
                                // Set even when the dialog was already hidden, so each showing
                                // polls at most once.
                                flowFinished = true
                            }

                            // The poll is delayed by 100 ms.
                            handler?.postDelayed(
                                pollRunnable!!,
                                100.toLong()
                            )
                        } else {
                            try {
                                progressDialog?.dismiss()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }

                // Connection, error and flow-result events are ignored here; only consume results
                // are handled.
                override fun onDisconnected() {
                }

                override fun onPurchaseError(errorCode: Int) {
                }

                override fun onConnected() {
                }

                override fun onFlowResult(integer: Int?) {
                }

            })
        // On code 0 the subscription result sets the ad flag and then notifies the game listener,
        // and in-app purchases are queried with true and an empty callback. On any other code the
        // listener is still notified, with adEnabled left false.
        billingClient?.startConnection {
            if (it == 0) {
                billingClient?.querySubscriptions { it ->
                    adEnabled = it == 0
                    VoiceApplication.instance.isReady = adEnabled
                    gameListener?.onGameAction()
                }
                billingClient?.queryInAppPurchases(true) {

                }    
            } else {
                gameListener?.onGameAction()
            }
        }
    }

    fun resetOptionBackgrounds() {
        option0View?.setBackgroundResource(R.drawable.default_option_bg)
        option1View?.setBackgroundResource(R.drawable.default_option_bg)
        option2View?.setBackgroundResource(R.drawable.default_option_bg)
        option3View?.setBackgroundResource(R.drawable.default_option_bg)
    }

    /**
     * Ends the connection and cancels a pending poll, but keeps billingClient, so a later
     * ensureBillingReady sees it disconnected and reconnects.
     */
    fun release() {
        billingClient?.endConnection()
        pollRunnable?.let {
            handler?.removeCallbacks(it)
        }
    }

    fun setDismissListener(callBack: PurchaseListener) {
        dismissListener = callBack
    }

    fun setGameListener(gameCallBack: GameCallBack) {
        gameListener = gameCallBack
    }

    /**
     * The ad notice is hidden when config.adOpen is 1; otherwise it shows config.adCount, or 30
     * when no config is loaded.
     */
    override fun show() {
        val repo = VoiceApplication.instance.config
        if (repo != null) {
            if (repo.adOpen == 1) {
                adNoticeText?.visibility = View.GONE
            } else {
                adNoticeText?.visibility = View.VISIBLE
                adNoticeText?.text =
                    String.format(context.resources.getString(R.string.game_sub_go_buy_ad), repo.adCount)
            }
        } else {
            adNoticeText?.visibility = View.VISIBLE
            adNoticeText?.text =
                String.format(context.resources.getString(R.string.game_sub_go_buy_ad), 30)
        }
        // Clearing both flags lets this showing start its own single poll.
        flowFinished = false
        purchaseSucceeded = false
        coinsText?.text = String.format(
            context.resources.getString(R.string.min_buy_des),
            VoiceApplication.instance.unusedCountN
        )

        // These ids match the skus that the consume handler credits.
        val oneTimeProducts = arrayListOf(
            "one_time_1000",
            "one_time_3000",
            "one_time_5000",
            "one_time_10000",
        )
        // The query runs asynchronously, so super.show() below displays the dialog before the
        // prices arrive.
        ensureBillingReady(oneTimeProducts) {
            if (it != null) {
                products.clear()
                products.addAll(it)
                // The offer token is taken from the product's toString() output
                for (it in products) {
                    if (it.productId == "one_time_1000") {
                        product1000 = it
                        // The token is the text between "productDetailsToken='" and the next "',";
                        // the marker must be present, since indexing [1] throws when the split
                        // leaves a single piece.
                        token1000 = it.toString().split("productDetailsToken='")[1].split("',")[0]
                    }
                    if (it.productId == "one_time_3000") {
                        product3000 = it
                        token3000 = it.toString().split("productDetailsToken='")[1].split("',")[0]
                    }
                    if (it.productId == "one_time_5000") {
                        product5000 = it
                        token5000 = it.toString().split("productDetailsToken='")[1].split("',")[0]
                    }
                    if (it.productId == "one_time_10000") {
                        product10000 = it
                        token10000 = it.toString().split("productDetailsToken='")[1].split("',")[0]
                    }
                }
                // Needs the activity from connectBilling; without it the prices are never shown. A
                // pack missing from the result keeps the product and token from an earlier load.
                activity?.runOnUiThread {
                    product1000?.let { price1000Text?.text = it.oneTimeOffer?.formattedPrice }
                    product3000?.let { price3000Text?.text = it.oneTimeOffer?.formattedPrice }
                    product5000?.let { price5000Text?.text = it.oneTimeOffer?.formattedPrice }
                    product10000?.let { price10000Text?.text = it.oneTimeOffer?.formattedPrice }
                }
            }
        }
        // The dialog is shown at once, without waiting for the billing query.
        super.show()
    }

    /**
     * onPurchased follows a credited purchase, and onCancel follows a tap on the ad notice.
     */
    interface PurchaseListener {
        fun onPurchased()


        fun onCancel()
    }

    /**
     * Fired once the billing connection attempt in connectBilling has finished, whether it
     * succeeded or failed.
     */
    interface GameCallBack {
        fun onGameAction()
    }
}
