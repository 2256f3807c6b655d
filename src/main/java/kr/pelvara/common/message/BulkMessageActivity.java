package kr.pelvara.common.message;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.text.StringsKt;

import kr.pelvara.common.R;
import kr.pelvara.common.Gender;
import kr.pelvara.common.PointProperty;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.extensions.ProcessExtensionsKt;
import kr.pelvara.common.extensions.RxExtensionsKt;
import kr.pelvara.common.ranchatuser.RanchatUserDto;

/**
 * Sends one message to a number of matching users, paid for in points. Sending is refused when the
 * cost is more than userPoint.
 */
public final class BulkMessageActivity extends RxAppCompatActivity {
  private HashMap _$_findViewCache;
  /**
   * Both values are 0 until loadPoints finishes, so any cost worked out before then is 0.
   */
  private int userPoint;
  private int pointPerMessage;

  /**
   * For example, 30 people at 5 points per message needs 150 points. With no personnel selected
   * the result is 0.
   */
  private final int calculateRequiredPoint() {
    return selectedPersonnel() * pointPerMessage;
  }

  private final int selectedPersonnel() {
    SegmentedGroup segmentedGroupPersonnel
        = (SegmentedGroup) _$_findCachedViewById(R.id.segmentedGroupPersonnel);
    Intrinsics.checkExpressionValueIsNotNull(segmentedGroupPersonnel,
        "segmentedGroupPersonnel");
    int checkedRadioButtonId = segmentedGroupPersonnel.getCheckedRadioButtonId();
    if (checkedRadioButtonId == R.id.button10Person) {
      return 10;
    } else if (checkedRadioButtonId == R.id.button30Person) {
      return 30;
    } else if (checkedRadioButtonId == R.id.button50Person) {
      return 50;
    }
    // No selection, shown by id -1, maps to 0 people. The send handler rejects that case before
    // this is used.
    return 0;
  }

  private final boolean isEqualCountry() {
    SegmentedGroup segmentedGroupCountry
        = (SegmentedGroup) _$_findCachedViewById(R.id.segmentedGroupCountry);
    Intrinsics.checkExpressionValueIsNotNull(segmentedGroupCountry, "segmentedGroupCountry");
    int checkedRadioButtonId = segmentedGroupCountry.getCheckedRadioButtonId();
    if (checkedRadioButtonId == R.id.buttonEqualCounty) {
      return true;
    } else if (checkedRadioButtonId == R.id.buttonAnyCountry) {
      return false;
    } else {
      // With nothing checked this falls back to any country. Sending requires a checked button, so
      // the fallback is not used when sending.
      return false;
    }
  }

  private final Gender selectedGender() {
    SegmentedGroup segmentedGroupGender = (SegmentedGroup)
        _$_findCachedViewById(R.id.segmentedGroupGender);

    Intrinsics.checkExpressionValueIsNotNull(segmentedGroupGender, "segmentedGroupGender");
    int checkedRadioButtonId = segmentedGroupGender.getCheckedRadioButtonId();
    if (checkedRadioButtonId == R.id.buttonMale) {
      return Gender.MALE;
    } else if (checkedRadioButtonId == R.id.buttonFemale) {
      return Gender.FEMALE;
    }
    // Unchecked falls back to FEMALE. As above, sending requires a checked button first.
    return Gender.FEMALE;
  }

  /**
   * The format string takes the required points first and the user's points second.
   */
  private final void showRequiredPoint() {
    int requiredPoint = calculateRequiredPoint();

    TextView textViewRequiredPoint
        = (TextView) _$_findCachedViewById(R.id.textViewRequiredPoint);
    Intrinsics.checkExpressionValueIsNotNull(textViewRequiredPoint, "textViewRequiredPoint");

    StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;

    String format = getString(R.string.need_bulk_message_point);

    Object[] args = new Object[] { requiredPoint, userPoint };
    String format1 = String.format(format, Arrays.copyOf(args, args.length));

    Intrinsics.checkExpressionValueIsNotNull(format1, "java.lang.String.format(format, *args)");
    String s = format1;

    textViewRequiredPoint.setText(s);

    TextView textViewRequiredPoint1
        = (TextView) _$_findCachedViewById(R.id.textViewRequiredPoint);
    Intrinsics.checkExpressionValueIsNotNull(textViewRequiredPoint1, "textViewRequiredPoint");
    textViewRequiredPoint1.setVisibility(View.VISIBLE);
  }

  /**
   * Fetches the per-message price and then the user's balance, one after the other. The price must
   * be known before the required amount is shown.
   */
  private final void loadPoints() {
    Consumer<PointProperty> bindPerPoint = new Consumer<PointProperty>() {
      public final void bindPerPoint(PointProperty prop) {
        // component3 is the third property of PointProperty and is used as the price per message.
        int perPoint = prop.component3();

        pointPerMessage = perPoint;
      }

      @Override public void accept(PointProperty pointProperty) {
        bindPerPoint(pointProperty);
      }
    };

    Consumer<RanchatUserDto> bindUserPoint = new Consumer<RanchatUserDto>() {
      public final void bindUserPoint(RanchatUserDto user) {
        userPoint = user.getPoint();
      }

      @Override public void accept(RanchatUserDto ranchatUserDto) {
        bindUserPoint(ranchatUserDto);
      }
    };

    final Context context = this;

    // andThen subscribes to getUserInfo only after getPointProperty completes, so an error in the
    // first call skips the second.
    Completable completable = ChattingApiProvider.getChattingApi()
        .getPointProperty()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext(bindPerPoint)
        .ignoreElements()
        .andThen(ChattingApiProvider.getChattingApi()
            .getRanchatUser()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(bindUserPoint)
            .ignoreElements());

    Intrinsics.checkExpressionValueIsNotNull(completable, "property.andThen(user)");

    // Runs only after both values are stored, so the text it shows uses current numbers.
    final class PointLoadedCallback extends Lambda implements Function0 {
      PointLoadedCallback() {
        super(0);
      }

      public final void update() {
        showRequiredPoint();
      }

      @Override public Object invoke() {
        update();
        return Unit.INSTANCE;
      }
    }

    Function0 onPointLoaded = new PointLoadedCallback();

    // 4 is Kotlin's default-argument mask: the argument after the callback takes its default
    ProcessExtensionsKt.processNoAlert$default(completable, context, onPointLoaded, null, 4, null);
  }

  public View _$_findCachedViewById(int i) {
    if (_$_findViewCache == null) {
      _$_findViewCache = new HashMap();
    }
    View view = (View) _$_findViewCache.get(i);
    if (view == null) {
      view = findViewById(i);
      _$_findViewCache.put(i, view);
    }
    return view;
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    setContentView(R.layout.activity_bulk_message);
    setTitle(getString(R.string.title_bulk_message));

    // Called before the views are set up. Its results are handled on the main thread, after
    // onCreate returns.
    loadPoints();

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setElevation(0);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    {
      Iterable<RadioButton> $receiver = CollectionsKt.listOf(new RadioButton[] {
          (RadioButton) _$_findCachedViewById(R.id.buttonMale),
          (RadioButton) _$_findCachedViewById(R.id.buttonFemale),
          (RadioButton) _$_findCachedViewById(R.id.button10Person),
          (RadioButton) _$_findCachedViewById(R.id.button30Person),
          (RadioButton) _$_findCachedViewById(R.id.button50Person),
          (RadioButton) _$_findCachedViewById(R.id.buttonEqualCounty),
          (RadioButton) _$_findCachedViewById(R.id.buttonAnyCountry)
      });
      for (RadioButton element : $receiver) {
        Intrinsics.checkExpressionValueIsNotNull(element, "it");
        // An empty StateListDrawable hides the radio dot, so each segmented button shows only its
        // label.
        element.setButtonDrawable(new StateListDrawable());
      }
    }

    {
      Iterable<RadioButton> $receiver = CollectionsKt.listOf(new RadioButton[] {
          (RadioButton) _$_findCachedViewById(R.id.button10Person),
          (RadioButton) _$_findCachedViewById(R.id.button30Person),
          (RadioButton) _$_findCachedViewById(R.id.button50Person)
      });
      // Only the personnel buttons change the cost, so only they refresh the shown amount. Gender
      // and country do not.
      for (RadioButton element : $receiver) {
        element.setOnClickListener(new View.OnClickListener() {
          @Override public final void onClick(View it) {
            showRequiredPoint();
          }
        });
      }
    }

    {
      Button buttonSend
          = (Button) _$_findCachedViewById(R.id.buttonSend);

      buttonSend.setOnClickListener(new View.OnClickListener() {
        @Override public final void onClick(View it) {
          SegmentedGroup segmentedGroupGender
              = (SegmentedGroup) _$_findCachedViewById(R.id.segmentedGroupGender);
          Intrinsics.checkExpressionValueIsNotNull(segmentedGroupGender, "segmentedGroupGender");
          int genderResId = segmentedGroupGender.getCheckedRadioButtonId();

          SegmentedGroup segmentedGroupCountry
              = (SegmentedGroup) _$_findCachedViewById(R.id.segmentedGroupCountry);
          Intrinsics.checkExpressionValueIsNotNull(segmentedGroupCountry, "segmentedGroupCountry");
          int countryResId = segmentedGroupCountry.getCheckedRadioButtonId();

          SegmentedGroup segmentedGroupPersonnel
              = (SegmentedGroup) _$_findCachedViewById(R.id.segmentedGroupPersonnel);
          Intrinsics.checkExpressionValueIsNotNull(segmentedGroupPersonnel, "segmentedGroupPersonnel");
          int personnelResId = segmentedGroupPersonnel.getCheckedRadioButtonId();

          // -1 is the RadioGroup value for no checked button. All three groups must have a choice.
          if (genderResId == -1 || countryResId == -1 || personnelResId == -1) {
            Toast.makeText(BulkMessageActivity.this, getString(R.string.input_gender_personnel_country), Toast.LENGTH_SHORT)
                .show();
          } else if (calculateRequiredPoint() > BulkMessageActivity.this.userPoint) {
            Toast.makeText(BulkMessageActivity.this, getString(R.string.point_insufficient), Toast.LENGTH_SHORT)
                  .show();
          } else {
            EditText editTextBulkMessage = (EditText) _$_findCachedViewById(R.id.editTextBulkMessage);
            Intrinsics.checkExpressionValueIsNotNull(editTextBulkMessage, "editTextBulkMessage");
            String messageText = editTextBulkMessage.getText().toString();

            // A message of only whitespace counts as blank and is rejected.
            if (StringsKt.isBlank(messageText)) {
              Toast.makeText(BulkMessageActivity.this, getString(R.string.input_message), Toast.LENGTH_SHORT)
                  .show();
            } else {
              MessageBulkForm form = new MessageBulkForm(
                  selectedGender(),
                  selectedPersonnel(),
                  isEqualCountry(),
                  messageText
              );

              final class BulkSentCallback extends Lambda implements Function1 {
                BulkSentCallback() {
                  super(1);
                }

                /**
                 * Receives the nicknames the message was sent to. It clears the input and toasts
                 * the count and the names, one per line.
                 */
                public final void onSent(List<String> nicknames) {
                  Intrinsics.checkParameterIsNotNull(nicknames, "nicknames");

                  EditText editTextBulkMessage = (EditText) _$_findCachedViewById(R.id.editTextBulkMessage);
                  editTextBulkMessage.setText("");

                  StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;

                  String success_bulk_message = getString(R.string.success_bulk_message);

                  int size = nicknames.size();
                  // A limit of -1 means no limit, so every nickname is joined and the "..." is
                  // never added.
                  String joinToString = CollectionsKt.joinToString(nicknames, "\n", "", "", -1, "...", null);
                  Object[] args = new Object[] { size, joinToString };
                  String format = String.format(success_bulk_message, Arrays.copyOf(args, args.length));

                  Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
                  String s1 = format;

                  Toast.makeText(BulkMessageActivity.this, s1, Toast.LENGTH_LONG).show();

                  // Reloads the balance so the next cost check uses the points left after this
                  // send.
                  BulkMessageActivity.this.loadPoints();
                }

                @Override public Object invoke(Object t) {
                  onSent((List<String>) t);
                  return Unit.INSTANCE;
                }
              }

              Function1 onSuccess = new BulkSentCallback();

              RxExtensionsKt.processWithProgress$default(
                  ChattingApiProvider.getChattingApi().sendBulkMessages(form),
                  BulkMessageActivity.this, onSuccess, null, 4, null);
            }
          }
        }
      });
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    Intrinsics.checkParameterIsNotNull(item, "item");
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }
}
