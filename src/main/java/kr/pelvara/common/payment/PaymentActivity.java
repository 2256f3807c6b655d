/*
 * Sells point packs and a premium subscription through in-app billing and keeps the balance,
 * premium and use sections matched to server data. onCreate creates the BillingProcessor and
 * listens for balance events. The screen is filled only once onBillingInitialized confirms billing
 * works, which loads the product grid, the use section and the point section. Receipts from
 * purchases, subscriptions and restores go to verifyPurchase, which sends them to the chat API and
 * then runs either onPurchaseComplete or showUnusedVoucher. The point section loads the premium
 * section only for non-premium users, and it posts the balance, which comes back to
 * onBalanceChanged.
 */
package kr.pelvara.common.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.google.android.exoplayer2.util.Predicate;
import com.google.gson.Gson;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;

import kr.pelvara.common.R;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.extensions.PrefUtils;
import kr.pelvara.common.extensions.ViewUtils;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.setting.premium.SubscribeBenefitDto;
import kr.pelvara.common.widget.GridSpacingItemDecoration;

public class PaymentActivity extends RxAppCompatActivity implements BillingProcessor.IBillingHandler {
  private PaymentActivity.SkuAdapter adapter;
  /**
   * Created in onCreate and used by every billing step; it also receives onActivityResult, so
   * results from the store flow reach it.
   */
  private BillingProcessor billing;

  /**
   * The premium panel is shown only when the store returns listing details for the subscription's
   * product id; the text is the store price text, a slash, then the month string. Without details
   * the panel is hidden and the button keeps whatever listener it had before.
   */
  private Unit showSubscribePrice(View view, TextView textView, Button button, SubscribeDto subscribeDto) {
    SkuDetails details = this.billing.getSubscriptionListingDetails(subscribeDto.getProductId());
    if(details != null) {
      view.setVisibility(View.VISIBLE);
      textView.setText(details.priceText + "/" + this.getString(R.string.month));
      button.setOnClickListener(v -> this.subscribe(subscribeDto, v));
    } else {
      view.setVisibility(View.GONE);
    }

    return Unit.INSTANCE;
  }

  /**
   * Non-premium users trigger loadPremiumSection, whose price callback decides the panel's
   * visibility; premium users have the panel hidden. The balance is formatted with locale
   * grouping, so 12345 shows as 12,345 in an English locale.
   */
  private Unit showPremiumPoint(View view, TextView textView, Button button, RanchatUserDto ranchatUserDto) {
    if(!ranchatUserDto.getPremium()) {
      this.loadPremiumSection();
    } else {
      view.setVisibility(View.GONE);
    }

    textView.setVisibility(View.VISIBLE);
    textView.setText(NumberFormat.getInstance().format(ranchatUserDto.getPoint()));
    EventBus.getInstance().post(new PointChangeEvent(ranchatUserDto.getPoint()));
    // The use button is repointed to restorePurchases, passing the user data from this load.
    button.setOnClickListener(v -> this.restorePurchases(ranchatUserDto, v));
    return Unit.INSTANCE;
  }

  private Unit showUseButton(Button button, TextView textView, RanchatUserDto ranchatUserDto) {
    // 0 and 8 are View.VISIBLE and View.GONE: the button and text show only for a non-premium user
    // who owns at least one subscription.
    int visibility = !ranchatUserDto.getPremium() && this.hasItems(this.billing.listOwnedSubscriptions())?0:8;
    button.setVisibility(visibility);
    textView.setVisibility(visibility);
    return Unit.INSTANCE;
  }

  /**
   * Only ACTIVE and CANCEL show the extra line, with the expiry formatted as yyyy-MM-dd HH:mm:ss
   * in the device locale; ACTIVE uses the renew text and CANCEL the expiry text. Any other state
   * hides the line.
   */
  private Unit showSubscribeBenefit(TextView benefitView, TextView extraDescriptionView, SubscribeBenefitDto subscribeBenefitDto) {
    benefitView.setText(subscribeBenefitDto.getBenefitDescription());
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    switch(subscribeBenefitDto.getState()) {
      case ACTIVE:
        extraDescriptionView.setVisibility(View.VISIBLE);
        extraDescriptionView.setText(this.getString(R.string.subscribe_renew_time, dateFormat.format(subscribeBenefitDto.getExpiredAt())));
        break;
      case CANCEL:
        extraDescriptionView.setVisibility(View.VISIBLE);
        extraDescriptionView.setText(this.getString(R.string.subscribe_expired_time, dateFormat.format(subscribeBenefitDto.getExpiredAt())));
        break;
      default:
        extraDescriptionView.setVisibility(View.GONE);
        break;
    }

    return Unit.INSTANCE;
  }

  /**
   * Keeps only the server skus the store knows about. The names are looked up in one batch, each
   * server item is matched to store details by product id, and matched items get the store price
   * text and keep the server order. For example, if the server lists A, B, C and the store returns
   * only A and C, the grid shows A then C.
   */
  private Unit loadSkuList(RecyclerView recyclerView, List<SkuItemDto> skuItemDtoList) {
    ArrayList<String> skuNames = new ArrayList<>();
    for (SkuItemDto dto : skuItemDtoList) {
      String skuName = dto.getSkuName();
      skuNames.add(skuName);
    }

    List<SkuDetails> skuDetails = this.billing.getPurchaseListingDetails(skuNames);
    List<SkuItemDto> items = new ArrayList<>();

    for (SkuItemDto dto : skuItemDtoList) {
      SkuDetails found = this.findFirst(skuDetails, details -> matchesSku(dto, details));
      if (found != null) {
        dto.setPrice(found.priceText);
        items.add(dto);
      }
    }

    this.adapter = new PaymentActivity.SkuAdapter(items);
    recyclerView.setAdapter(this.adapter);
    return Unit.INSTANCE;
  }

  /**
   * Second outcome of verifyPurchase: shows a toast, refreshes the use section, then runs the
   * caller's follow-up if one was given.
   */
  private Unit showUnusedVoucher(Runnable runnable) {
    Toast.makeText(this, R.string.unused_voucher_description, Toast.LENGTH_SHORT)
            .show();
    this.loadUseSection();
    if (runnable != null) {
      runnable.run();
    }

    return Unit.INSTANCE;
  }

  /**
   * Consuming the product in the billing library lets it be bought again. The balance is then
   * reloaded, the follow-up runs, the do.not.ask.gender preference is set to false, the purchase
   * is logged to Answers, and the use section is refreshed last.
   */
  private Unit onPurchaseComplete(String productId, Runnable runnable) {
    Toast.makeText(this, R.string.charging_complete, Toast.LENGTH_SHORT)
            .show();
    this.billing.consumePurchase(productId);
    this.loadPointSection();
    if (runnable != null) {
      runnable.run();
    }

    PrefUtils.putBoolean("do.not.ask.gender", false);
    Answers.getInstance().logPurchase(new PurchaseEvent().putItemId(productId));
    this.loadUseSection();
    return Unit.INSTANCE;
  }

  /**
   * Linear scan that returns the first element the predicate accepts, or null when the list is
   * empty or nothing matches.
   */
  private <T> T findFirst(List<T> list, Predicate<T> tPredicate) {
    for (T item : list) {
      if (tPredicate.evaluate(item)) {
        return item;
      }
    }

    return null;
  }

  /**
   * Serializes the whole TransactionDetails object with Gson and sends it with the product id to
   * chargePayment. The first lambda leads to onPurchaseComplete and the second to
   * showUnusedVoucher, and both pass on runnable, which may be null.
   */
  private void verifyPurchase(String productId, TransactionDetails details, Runnable runnable) {
    String detailsJson = new Gson().toJson(details);

    RetrofitManager retrofitManager = RetrofitManager.INSTANCE;
    retrofitManager.showCompletable(this, ChattingApiProvider.getChattingApi().chargePayment(productId, detailsJson), () -> {
      onPurchaseComplete(productId, runnable);
      return Unit.INSTANCE;
    }, () -> {
      showUnusedVoucher(runnable);
      return Unit.INSTANCE;
    });
  }

  /**
   * The event's balance is not read; both sections fetch fresh data from the server instead.
   */
  private void onBalanceChanged(PointChangeEvent event) {
    this.loadPointSection();
    this.loadUseSection();
  }

  /**
   * Starts the store subscription flow; its result returns through onActivityResult to the billing
   * processor.
   */
  private void subscribe(SubscribeDto subscribeDto, View view) {
    this.billing.subscribe(this, subscribeDto.getProductId());
  }

  /**
   * Resends the receipt of every owned one-time product, and for non-premium users every owned
   * subscription, through verifyPurchase, with each one refreshing the use section afterwards.
   * Both lists come from the billing library's cache, which onBillingInitialized loads from
   * Google.
   */
  private void restorePurchases(RanchatUserDto ranchatUserDto, View view) {
    for (final String productId : this.billing.listOwnedProducts()) {
      verifyPurchase(productId, billing.getPurchaseTransactionDetails(productId), () -> loadUseSection());
    }

    if (!ranchatUserDto.getPremium()) {
      for (final String productId : this.billing.listOwnedSubscriptions()) {
        verifyPurchase(productId, billing.getSubscriptionTransactionDetails(productId), () -> {
          loadUseSection();
        });
      }
    }
  }

  /**
   * Treats null the same as an empty collection.
   */
  private boolean hasItems(Collection<?> collection) {
    return collection != null && !collection.isEmpty();
  }

  private static boolean matchesSku(SkuItemDto skuItem, SkuDetails details) {
    return details.productId.equals(skuItem.getSkuName());
  }

  /**
   * Fetches the current user and passes the premium layout, balance text and use button to
   * showPremiumPoint.
   */
  private void loadPointSection() {
    View premiumLayout = this.findViewById(R.id.layoutPremium);
    TextView pointView = (TextView) this.findViewById(R.id.textViewPoint);
    Button useButton = (Button) this.findViewById(R.id.buttonUse);
    RetrofitManager retrofitManager = RetrofitManager.INSTANCE;
    retrofitManager.scheduleObservable(this, ChattingApiProvider.getChattingApi().getRanchatUser(), dto -> showPremiumPoint(premiumLayout, pointView, useButton, dto));
  }

  /**
   * Sends two independent requests that may finish in either order, since the benefit and price
   * callbacks update different views.
   */
  private void loadPremiumSection() {
    TextView benefitView = (TextView) this.findViewById(R.id.textViewPremiumBenefit);
    TextView extraDescriptionView = (TextView) this.findViewById(R.id.textViewPremiumExtraDescription);
    TextView subscribePriceView = (TextView) this.findViewById(R.id.textViewSubscribePrice);
    Button subscribeButton = (Button) this.findViewById(R.id.buttonSubscribePremium);
    View premiumLayout = this.findViewById(R.id.layoutPremium);

    RetrofitManager retrofitManager = RetrofitManager.INSTANCE;
    retrofitManager.scheduleObservable(this, ChattingApiProvider.getChattingApi().getSubscribeBenefit(), dto -> showSubscribeBenefit(benefitView, extraDescriptionView, dto));
    retrofitManager.scheduleObservable(this, ChattingApiProvider.getChattingApi().getSubscribe(), dto -> showSubscribePrice(premiumLayout, subscribePriceView, subscribeButton, dto));
  }

  /**
   * If any one-time product is owned, the button and description are shown at once. Otherwise the
   * user is fetched, and showUseButton decides from premium status and owned subscriptions.
   */
  private void loadUseSection() {
    Button useButton = (Button) this.findViewById(R.id.buttonUse);
    TextView descriptionView = (TextView) this.findViewById(R.id.textViewPaymentDescription);
    if (!this.hasItems(this.billing.listOwnedProducts())) {
      RetrofitManager retrofitManager = RetrofitManager.INSTANCE;
      retrofitManager.scheduleObservable(this, ChattingApiProvider.getChattingApi().getRanchatUser(), dto -> showUseButton(useButton, descriptionView, dto));
    } else {
      useButton.setVisibility(View.VISIBLE);
      descriptionView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The billing library handles the result first; only results it does not handle reach the
    // default handling.
    if (!this.billing.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBillingError(int errorCode, Throwable error) {
  }

  @Override
  public void onBillingInitialized() {
    // The screen needs both the billing service and one-time purchase support; if either is
    // missing it shows a toast and closes.
    boolean billingAvailable = BillingProcessor.isIabServiceAvailable(this) && this.billing.isOneTimePurchaseSupported();
    if(!billingAvailable) {
      Toast.makeText(this, R.string.cannot_buy, Toast.LENGTH_SHORT)
                      .show();
      this.finish();
    } else {
      // Refreshes the library's owned-purchase cache before loadUseSection and restorePurchases
      // read it.
      this.billing.loadOwnedPurchasesFromGoogle();
      this.loadUseSection();
      RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.gridViewPayment);
      // Two-column grid; the spacing values are given in dp and converted to pixels.
      GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
      recyclerView.setLayoutManager(layoutManager);
      recyclerView.addItemDecoration(new GridSpacingItemDecoration((int) ViewUtils.dpToPx(4.0F), (int) ViewUtils.dpToPx(8.0F)));
      RetrofitManager retrofitManager = RetrofitManager.INSTANCE;
      // The product grid is filled only after the server's sku names arrive.
      retrofitManager.showObservable(this, ChattingApiProvider.getChattingApi().getSkuNames(), dtos -> loadSkuList(recyclerView, dtos));
      this.loadPointSection();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_payment);
    this.setTitle(R.string.buy_point);
    ActionBar actionBar = this.getSupportActionBar();
    if(actionBar != null) {
      actionBar.setElevation(0.0F);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // The license key comes from a string resource, and this activity is passed as the handler for
    // all billing callbacks.
    this.billing = new BillingProcessor(this, this.getString(R.string.billing_license_key), this);
    // Balance events are subscribed on a background scheduler and observed on the main thread,
    // since the handler touches views. bindToLifecycle ties the subscription to this activity.
    // The balance this screen posts itself comes back here once more; an unchanged balance is let
    // through only once, so the reload it makes ends there.
    EventBus.getInstance()
            .observe(PointChangeEvent.class)
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
            .subscribe(it -> {
              this.onBalanceChanged(it);
            });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(item.getItemId() == android.R.id.home) {
      this.finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onProductPurchased(String productId, TransactionDetails details) {
    // No follow-up is passed, because the completion and voucher paths already refresh the
    // sections themselves.
    verifyPurchase(productId, details, null);
  }

  @Override
  public void onPurchaseHistoryRestored() {
  }

  /**
   * Grid of purchasable products whose items already carry the store price text set by
   * loadSkuList.
   */
  class SkuAdapter extends RecyclerView.Adapter {
    private List<SkuItemDto> skuItems;

    public SkuAdapter(List<SkuItemDto> items) {
      this.skuItems = items;
    }

    private void purchase(SkuItemDto item, View view) {
      // Starts the store purchase for the sku name; completion comes back through onActivityResult
      // and then onProductPurchased.
      PaymentActivity.this.billing.purchase(PaymentActivity.this, item.getSkuName());
    }

    @Override
    public int getItemCount() {
      return this.skuItems.size();
    }

    public PaymentActivity.SkuAdapter.SkuViewHolder createHolder(ViewGroup parent, int viewType) {
      return new PaymentActivity.SkuAdapter.SkuViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      this.bindHolder((PaymentActivity.SkuAdapter.SkuViewHolder)holder, position);
    }

    public void bindHolder(final PaymentActivity.SkuAdapter.SkuViewHolder holder, int position) {
      final SkuItemDto item = (SkuItemDto)this.skuItems.get(position);
      ((TextView)holder.itemView.findViewById(R.id.textViewPrice)).setText(item.getPrice());
      ((TextView)holder.itemView.findViewById(R.id.textViewAmount)).setText(item.getFormatAmount());
      // Time-ticket items show the ticket description and hide the point mark; point items do the
      // opposite.
      holder.itemView.findViewById(R.id.textViewTimeTicketDescription).setVisibility(item.isTimeType()?View.VISIBLE:View.GONE);
      holder.itemView.findViewById(R.id.imageViewPointMark).setVisibility(item.isTimeType()?View.GONE:View.VISIBLE);
      holder.itemView.setOnClickListener(v -> this.purchase(item, v));
    }

    @Override
    public PaymentActivity.SkuAdapter.SkuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return this.createHolder(parent, viewType);
    }

    class SkuViewHolder extends RecyclerView.ViewHolder {
      public SkuViewHolder(ViewGroup parent) {
        // attachToRoot is false so that RecyclerView can attach the inflated cell itself.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_payment, parent, false));
      }
    }
  }
}
