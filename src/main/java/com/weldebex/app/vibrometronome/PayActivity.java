/*
 * Sells a pro version through BillingProcessor. A completed purchase stores the "buyed" flag in
 * the default preferences and relaunches the app's launch activity. An interstitial ad is loaded
 * on create and shown, if ready, when the user leaves through the cancel button. The back button
 * is disabled, so the screen is left only through cancel or a purchase.
 */
package com.weldebex.app.vibrometronome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.weldebex.app.vibrometronome.Utils.Toaster;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class PayActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    private BillingProcessor bp;
    SharedPreferences sPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        ButterKnife.bind(this);
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The activity is its own billing handler; onDestroy releases the processor.
        bp = new BillingProcessor(this, licenseKey, this);

        // The toast is informational only; the purchase screen is still shown to owners.
        if(sPref.getBoolean("buyed", false)){
            Toast.makeText(this, "You have a professional version", Toast.LENGTH_SHORT).show();
        }


        // The ad starts loading here so that it may be ready by the time cancel is pressed.
        interstitialad = new InterstitialAd(this);
        interstitialad.setAdUnitId("YOUR_AD_UNIT_ID");

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        interstitialad.loadAd(adRequest);




    }

    // In-app billing license key
    private static final String licenseKey  = "YOUR_LICENSE_KEY";
    // Product id of the pro version
    private static final String PRODUCT_ID = "pro_version";

    private InterstitialAd interstitialad;


    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        // onCreate reads this same flag. The relaunch uses the package's launch intent with
        // CLEAR_TOP, so any activities above that one in the task are closed.
        sPref.edit().putBoolean("buyed", true).apply();
        Toaster.showMessage(this, getString(R.string.thank_your_purchase));
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);


    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * Billing errors are ignored, so the user gets no message.
     */
    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onDestroy() {
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // handleActivityResult returns true when BillingProcessor consumed the result.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The empty body makes the back button do nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @OnClick(R.id.recoveryTv)
    public void recoverPurchase() {
        bp.purchase(this, PRODUCT_ID);
    }

    @OnClick(R.id.btnCancel)
    public void clickCancel(){
        // The ad, if already loaded, is shown after finish() has been requested; otherwise the
        // screen simply closes.
        finish();
        if (interstitialad.isLoaded()) {
            interstitialad.show();
        }

    }

    @OnClick(R.id.btnBuy)
    public void clickBuy(){
        bp.purchase(this, PRODUCT_ID);
    }

}
