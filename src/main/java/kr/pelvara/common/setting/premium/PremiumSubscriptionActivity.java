/*
 * Premium subscription screen. onCreate creates a BillingProcessor, then starts two server
 * requests. The benefit result goes to SubscribeBenefitObserver, which shows the benefit text and,
 * depending on SubscribeState, a renew or expiry line. The subscription result goes to
 * SubscribeObserver, which looks up the store listing for the product id through billingProcessor.
 * When a listing is found it shows the monthly price and makes the subscribe button open
 * PaymentActivity. Tapping the info layout opens the store's subscription management page.
 * billingProcessor is assigned before either request starts, so the observers can read it through
 * getBillingProcessor.
 */
package kr.pelvara.common.setting.premium;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import kr.pelvara.common.R;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.extensions.RxExtensionsKt;
import kr.pelvara.common.payment.PaymentActivity;
import kr.pelvara.common.payment.SubscribeDto;

public final class PremiumSubscriptionActivity extends RxAppCompatActivity {
   /**
    * Assigned in onCreate and read only through getBillingProcessor.
    */
   private BillingProcessor billingProcessor;
   private HashMap viewCache;

   /**
    * Accessor for the inner observers; if onCreate has not yet assigned the processor it throws
    * instead of returning null.
    */
   public static final BillingProcessor getBillingProcessor(PremiumSubscriptionActivity activity) {
      BillingProcessor processor = activity.billingProcessor;
      if(processor == null) {
         Intrinsics.throwUninitializedPropertyAccessException("billingProcessor");
      }

      return processor;
   }

   public View findCachedView(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(Integer.valueOf(id));
      if(view == null) {
         view = this.findViewById(id);
         this.viewCache.put(Integer.valueOf(id), view);
      }

      return view;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_premium);
      // No billing handler is passed, so this screen registers no purchase or initialization
      // callbacks here. The key comes from a string resource.
      this.billingProcessor = new BillingProcessor((Context)this, this.getString(R.string.billing_license_key), (BillingProcessor.IBillingHandler)null);
      this.setTitle(R.string.premium_info);
      ActionBar actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         actionBar.setElevation(0.0F);
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      final Context context = (Context)this;
      // The benefit request runs through the progress helper, and its result is passed to
      // SubscribeBenefitObserver.
      RxExtensionsKt.processWithProgress(ChattingApiProvider.getChattingApi().getSubscribeBenefit(), context, (Function1)(new PremiumSubscriptionActivity.SubscribeBenefitObserver()), null);
      LinearLayout layout = (LinearLayout)this.findCachedView(R.id.layoutPremiumSubscriptionInfo);
      layout.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            PremiumSubscriptionActivity activity = PremiumSubscriptionActivity.this;
            // A plain view intent, so whatever app handles the web page or store link opens the
            // subscription account page.
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("http://play.google.com/store/account/subscriptions"));
            activity.startActivity(intent);
         }
      });
      // The subscription request uses the helper without an alert, and its result goes to
      // SubscribeObserver.
      RxExtensionsKt.processNoAlert(ChattingApiProvider.getChattingApi().getSubscribe(), context, (Function1)(new PremiumSubscriptionActivity.SubscribeObserver()), null);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intrinsics.checkParameterIsNotNull(item, "item");
      boolean handled;
      if(item.getItemId() != android.R.id.home) {
         handled = super.onOptionsItemSelected(item);
      } else {
         this.finish();
         handled = true;
      }

      return handled;
   }

   /**
    * Kotlin function object of arity one; invoke casts its argument to SubscribeBenefitDto and
    * forwards it to showBenefit.
    */
   private final class SubscribeBenefitObserver extends Lambda implements Function1 {
      SubscribeBenefitObserver() {
         super(1);
      }

      public final void showBenefit(SubscribeBenefitDto benefit) {
         Intrinsics.checkParameterIsNotNull(benefit, "it");
         TextView benefitView = (TextView)PremiumSubscriptionActivity.this.findCachedView(R.id.textViewPremiumBenefit);
         Intrinsics.checkExpressionValueIsNotNull((Object)benefitView, "textViewPremiumBenefit");
         benefitView.setText((CharSequence)benefit.getBenefitDescription());
         // Pattern gives year-month-day with 24-hour time, using the default locale and time zone.
         SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         SubscribeState state = benefit.getState();
         TextView descriptionView;
         String description;
         // ACTIVE shows the renew time and CANCEL shows the expiry time, both in the extra line
         // made visible (0). NONE and EXPIRED hide that line (8) and return before any text is
         // set.
         switch(state) {
            case ACTIVE: {
               TextView extraView = (TextView)PremiumSubscriptionActivity.this.findCachedView(R.id.textViewPremiumExtraDescription);
               Intrinsics.checkExpressionValueIsNotNull((Object)extraView, "textViewPremiumExtraDescription");
               extraView.setVisibility(0);
               descriptionView = (TextView)PremiumSubscriptionActivity.this.findCachedView(R.id.textViewPremiumExtraDescription);
               Intrinsics.checkExpressionValueIsNotNull((Object)descriptionView, "textViewPremiumExtraDescription");
               description = PremiumSubscriptionActivity.this.getString(R.string.subscribe_renew_time,
                       String.valueOf(format.format(benefit.getExpiredAt())));
               break;
            }
            case CANCEL: {
               TextView extraView = (TextView)PremiumSubscriptionActivity.this.findCachedView(R.id.textViewPremiumExtraDescription);
               Intrinsics.checkExpressionValueIsNotNull((Object)extraView, "textViewPremiumExtraDescription");
               extraView.setVisibility(0);
               descriptionView = (TextView)PremiumSubscriptionActivity.this.findCachedView(R.id.textViewPremiumExtraDescription);
               Intrinsics.checkExpressionValueIsNotNull((Object)descriptionView, "textViewPremiumExtraDescription");
               description = PremiumSubscriptionActivity.this.getString(R.string.subscribe_expired_time,
                       String.valueOf(format.format(benefit.getExpiredAt())));
               break;
            }
            default: {
               TextView extraView = (TextView)PremiumSubscriptionActivity.this.findCachedView(R.id.textViewPremiumExtraDescription);
               Intrinsics.checkExpressionValueIsNotNull((Object)extraView, "textViewPremiumExtraDescription");
               extraView.setVisibility(8);
               return;
            }
         }
         // Reached only from the ACTIVE and CANCEL branches, which both assign the view and the
         // text.
         descriptionView.setText((CharSequence)description);
      }

      @Override
      public Object invoke(Object o) {
         this.showBenefit((SubscribeBenefitDto)o);
         return Unit.INSTANCE;
      }
   }

   /**
    * Function object of arity one whose invoke casts to SubscribeDto and forwards it to showPrice.
    */
   private final class SubscribeObserver extends Lambda implements Function1 {
      SubscribeObserver() {
         super(1);
      }

      public final void showPrice(SubscribeDto dto) {
         Intrinsics.checkParameterIsNotNull(dto, "dto");
         // When no listing is found for the product id, nothing below runs. The price stays as in
         // the layout and the subscribe button gets no click listener.
         SkuDetails skuDetails = PremiumSubscriptionActivity.getBillingProcessor(PremiumSubscriptionActivity.this)
                 .getSubscriptionListingDetails(dto.getProductId());
         if(skuDetails != null) {
            TextView priceView = (TextView)PremiumSubscriptionActivity.this.findCachedView(R.id.textViewSubscribePrice);
            Intrinsics.checkExpressionValueIsNotNull((Object)priceView, "textViewSubscribePrice");
            priceView.setVisibility(0);
            TextView priceTextView = (TextView)PremiumSubscriptionActivity.this.findCachedView(R.id.textViewSubscribePrice);
            Intrinsics.checkExpressionValueIsNotNull((Object)priceTextView, "textViewSubscribePrice");
            // The text is the listing's price text, a slash and the month string, so a price text
            // "4.99" and a month string "month" give "4.99/month".
            priceTextView.setText((CharSequence)(skuDetails.priceText + "/"
                    + PremiumSubscriptionActivity.this.getString(R.string.month)));
            ((Button)PremiumSubscriptionActivity.this.findCachedView(R.id.buttonSubscribePremium))
                    .setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View view) {
                  // The button only opens PaymentActivity; the purchase itself is not started on
                  // this screen.
                  PremiumSubscriptionActivity.this.startActivity(new Intent((Context)PremiumSubscriptionActivity.this,
                          PaymentActivity.class));
               }
            });
         }
      }

      @Override
      public Object invoke(Object o) {
         this.showPrice((SubscribeDto)o);
         return Unit.INSTANCE;
      }
   }
}
