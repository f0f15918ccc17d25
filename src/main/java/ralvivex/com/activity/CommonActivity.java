package ralvivex.com.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ralvivex.com.env.Purchase;

/**
 * Base of every screen. Screens whose isBillingEnabled() is true count down to the purchase
 * prompt each time they are created.
 */
public class CommonActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isBillingEnabled()) {
            Intent store = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName()));
            Purchase.checkPurchase(getApplication(), this, store);
        }
    }

    public boolean isBillingEnabled() {
        return false;
    }
}
