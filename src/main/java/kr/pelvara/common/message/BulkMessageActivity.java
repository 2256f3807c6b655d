/*
 * Lets the user send one message to a chosen number of other users, filtered by gender and by
 * country, at a cost in points. onCreate calls loadPoints, which fetches the per-message price and
 * then the user's balance into the fields pointPerMessage and userPoint and shows the cost line.
 * Tapping a headcount button recomputes the cost from those fields. Send checks that each option
 * group has a choice, that the balance covers the cost and that the text is not blank, then posts
 * a MessageBulkForm. On success it clears the input, shows how many people received the message
 * and who they are, and reloads the points.
 */
package kr.pelvara.common.message;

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

public final class BulkMessageActivity extends RxAppCompatActivity {
  /**
   * Maps view ids to views for findCachedViewById; it is created lazily on the first lookup.
   */
  private HashMap viewCache;
  /**
   * The balance from the last getRanchatUser load; 0 until that load finishes.
   */
  private int userPoint;
  /**
   * The price for one recipient, taken from the third component of PointProperty; 0 until loaded,
   * so any cost shown earlier is 0.
   */
  private int pointPerMessage;

  /**
   * Cost is the headcount times the price; for example 30 people at 5 points each gives 150.
   */
  private final int calculateRequiredPoint() {
    return selectedPersonnel() * pointPerMessage;
  }

  /**
   * Maps the checked headcount button to 10, 30 or 50; with nothing checked it returns 0, which
   * makes the cost 0.
   */
  private final int selectedPersonnel() {
    SegmentedGroup segmentedGroupPersonnel
        = (SegmentedGroup) findCachedViewById(R.id.segmentedGroupPersonnel);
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
    return 0;
  }

  /**
   * True only for the same-country button; the any-country button and no choice both give false.
   */
  private final boolean isEqualCountry() {
    SegmentedGroup segmentedGroupCountry
        = (SegmentedGroup) findCachedViewById(R.id.segmentedGroupCountry);
    Intrinsics.checkExpressionValueIsNotNull(segmentedGroupCountry, "segmentedGroupCountry");
    int checkedRadioButtonId = segmentedGroupCountry.getCheckedRadioButtonId();
    if (checkedRadioButtonId == R.id.buttonEqualCounty) {
      return true;
    } else if (checkedRadioButtonId == R.id.buttonAnyCountry) {
      return false;
    } else {
      return false;
    }
  }

  /**
   * FEMALE for the female button and as the fallback; Send checks for NO_ID before calling this,
   * so on that path a choice always exists.
   */
  private final Gender selectedGender() {
    SegmentedGroup segmentedGroupGender = (SegmentedGroup)
        findCachedViewById(R.id.segmentedGroupGender);

    Intrinsics.checkExpressionValueIsNotNull(segmentedGroupGender, "segmentedGroupGender");
    int checkedRadioButtonId = segmentedGroupGender.getCheckedRadioButtonId();
    if (checkedRadioButtonId == R.id.buttonMale) {
      return Gender.MALE;
    } else if (checkedRadioButtonId == R.id.buttonFemale) {
      return Gender.FEMALE;
    }
    return Gender.FEMALE;
  }

  /**
   * Fills need_bulk_message_point with the cost first and the balance second. For example, 10
   * people at 5 points with a balance of 120 gives the arguments (50, 120). It then makes the line
   * visible.
   */
  private final void showRequiredPoint() {
    int requiredPoint = calculateRequiredPoint();

    TextView textViewRequiredPoint
        = (TextView) findCachedViewById(R.id.textViewRequiredPoint);
    Intrinsics.checkExpressionValueIsNotNull(textViewRequiredPoint, "textViewRequiredPoint");

    StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;

    String format = getString(R.string.need_bulk_message_point);

    Object[] args = new Object[] { requiredPoint, userPoint };
    String text = String.format(format, Arrays.copyOf(args, args.length));

    Intrinsics.checkExpressionValueIsNotNull(text, "java.lang.String.format(format, *args)");

    textViewRequiredPoint.setText(text);
    textViewRequiredPoint.setVisibility(View.VISIBLE);
  }

  /**
   * Two requests run in sequence, and their values land in the shared fields that the cost display
   * and the Send check read.
   */
  private final void loadPoints() {
    // Both consumers run through doOnNext after observeOn(mainThread), so the fields are written
    // on the main thread, the same thread where the click handlers read them.
    Consumer<PointProperty> bindPrice = new Consumer<PointProperty>() {
      public final void bindPrice(PointProperty prop) {
        pointPerMessage = prop.component3();
      }

      @Override public void accept(PointProperty pointProperty) {
        bindPrice(pointProperty);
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

    // andThen subscribes to getRanchatUser only after getPointProperty completes, so an error in
    // the first call skips the second.
    Completable completable = ChattingApiProvider.getChattingApi()
        .getPointProperty()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext(bindPrice)
        .ignoreElements()
        .andThen(ChattingApiProvider.getChattingApi()
            .getRanchatUser()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(bindUserPoint)
            .ignoreElements());

    Intrinsics.checkExpressionValueIsNotNull(completable, "property.andThen(user)");

    // The completion action for the chained Completable. Completion means both values are stored,
    // so the cost line uses the fresh price and balance.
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

    // 4 is Kotlin's default-argument mask: the argument after the callback takes its default
    ProcessExtensionsKt.processNoAlert$default(completable, this, new PointLoadedCallback(), null, 4, null);
  }

  /**
   * Returns the cached view for the id, or calls findViewById and stores the result. A null result
   * is stored too, but it reads back as a miss, so a later call searches again.
   */
  public View findCachedViewById(int id) {
    if (viewCache == null) {
      viewCache = new HashMap();
    }
    View view = (View) viewCache.get(id);
    if (view == null) {
      view = findViewById(id);
      viewCache.put(id, view);
    }
    return view;
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    setContentView(R.layout.activity_bulk_message);
    setTitle(getString(R.string.title_bulk_message));

    // This runs after setContentView, so showRequiredPoint can find its view when the requests
    // finish later.
    loadPoints();

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setElevation(0);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    {
      // Gives every segment button an empty StateListDrawable, which removes the radio circle so
      // only the segment styling shows.
      Iterable<RadioButton> segmentButtons = CollectionsKt.listOf(new RadioButton[] {
          (RadioButton) findCachedViewById(R.id.buttonMale),
          (RadioButton) findCachedViewById(R.id.buttonFemale),
          (RadioButton) findCachedViewById(R.id.button10Person),
          (RadioButton) findCachedViewById(R.id.button30Person),
          (RadioButton) findCachedViewById(R.id.button50Person),
          (RadioButton) findCachedViewById(R.id.buttonEqualCounty),
          (RadioButton) findCachedViewById(R.id.buttonAnyCountry)
      });
      for (RadioButton element : segmentButtons) {
        Intrinsics.checkExpressionValueIsNotNull(element, "it");
        element.setButtonDrawable(new StateListDrawable());
      }
    }

    {
      // Only the headcount buttons refresh the cost line, because gender and country do not change
      // the price.
      Iterable<RadioButton> personnelButtons = CollectionsKt.listOf(new RadioButton[] {
          (RadioButton) findCachedViewById(R.id.button10Person),
          (RadioButton) findCachedViewById(R.id.button30Person),
          (RadioButton) findCachedViewById(R.id.button50Person)
      });
      for (RadioButton element : personnelButtons) {
        element.setOnClickListener(new View.OnClickListener() {
          @Override public final void onClick(View view) {
            showRequiredPoint();
          }
        });
      }
    }

    {
      // The checks run in order: a choice in every group, then enough points, then non-blank text.
      // The request is sent only when all three pass.
      Button buttonSend
          = (Button) findCachedViewById(R.id.buttonSend);

      buttonSend.setOnClickListener(new View.OnClickListener() {
        @Override public final void onClick(View view) {
          SegmentedGroup segmentedGroupGender
              = (SegmentedGroup) findCachedViewById(R.id.segmentedGroupGender);
          Intrinsics.checkExpressionValueIsNotNull(segmentedGroupGender, "segmentedGroupGender");
          int genderResId = segmentedGroupGender.getCheckedRadioButtonId();

          SegmentedGroup segmentedGroupCountry
              = (SegmentedGroup) findCachedViewById(R.id.segmentedGroupCountry);
          Intrinsics.checkExpressionValueIsNotNull(segmentedGroupCountry, "segmentedGroupCountry");
          int countryResId = segmentedGroupCountry.getCheckedRadioButtonId();

          SegmentedGroup segmentedGroupPersonnel
              = (SegmentedGroup) findCachedViewById(R.id.segmentedGroupPersonnel);
          Intrinsics.checkExpressionValueIsNotNull(segmentedGroupPersonnel, "segmentedGroupPersonnel");
          int personnelResId = segmentedGroupPersonnel.getCheckedRadioButtonId();

          // View.NO_ID is the RadioGroup value for no checked button. All three groups must have a
          // choice.
          if (genderResId == View.NO_ID || countryResId == View.NO_ID || personnelResId == View.NO_ID) {
            Toast.makeText(BulkMessageActivity.this, getString(R.string.input_gender_personnel_country), Toast.LENGTH_SHORT)
                .show();
          } else if (calculateRequiredPoint() > BulkMessageActivity.this.userPoint) {
            // The cost is compared with the stored balance, and an equal cost passes: 150 needed
            // with 150 points goes ahead.
            Toast.makeText(BulkMessageActivity.this, getString(R.string.point_insufficient), Toast.LENGTH_SHORT)
                  .show();
          } else {
            EditText editTextBulkMessage = (EditText) findCachedViewById(R.id.editTextBulkMessage);
            Intrinsics.checkExpressionValueIsNotNull(editTextBulkMessage, "editTextBulkMessage");
            String messageText = editTextBulkMessage.getText().toString();

            // Text that is empty or only whitespace is rejected, but text that passes is sent
            // untrimmed.
            if (StringsKt.isBlank(messageText)) {
              Toast.makeText(BulkMessageActivity.this, getString(R.string.input_message), Toast.LENGTH_SHORT)
                  .show();
            } else {
              // Reads the current selections again, in the order gender, headcount, same-country
              // flag and then the text.
              MessageBulkForm form = new MessageBulkForm(
                  selectedGender(),
                  selectedPersonnel(),
                  isEqualCountry(),
                  messageText
              );

              // The success callback for sendBulkMessages; it receives the nicknames of the people
              // who got the message.
              final class BulkSentCallback extends Lambda implements Function1 {
                BulkSentCallback() {
                  super(1);
                }

                public final void onSent(List<String> nicknames) {
                  Intrinsics.checkParameterIsNotNull(nicknames, "nicknames");

                  EditText editTextBulkMessage = (EditText) findCachedViewById(R.id.editTextBulkMessage);
                  // Clearing the field after success means pressing Send again does not resend the
                  // same text.
                  editTextBulkMessage.setText("");

                  StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;

                  String format = getString(R.string.success_bulk_message);

                  int size = nicknames.size();
                  // Joins with newlines and no prefix or postfix; a limit of -1 means no limit, so
                  // the "..." truncation never applies. For example, ["a", "b"] becomes "a\nb".
                  String nicknameLines = CollectionsKt.joinToString(nicknames, "\n", "", "", -1, "...", null);
                  // The success format takes the recipient count first and the joined nicknames
                  // second.
                  Object[] args = new Object[] { size, nicknameLines };
                  String text = String.format(format, Arrays.copyOf(args, args.length));

                  Intrinsics.checkExpressionValueIsNotNull(text, "java.lang.String.format(format, *args)");

                  Toast.makeText(BulkMessageActivity.this, text, Toast.LENGTH_LONG).show();

                  // Reloading updates the balance and the cost line after points were spent.
                  BulkMessageActivity.this.loadPoints();
                }

                @Override public Object invoke(Object t) {
                  onSent((List<String>) t);
                  return Unit.INSTANCE;
                }
              }

              // Posts the form as a request tied to this activity, and BulkSentCallback receives
              // the result.
              RxExtensionsKt.processWithProgress$default(
                  ChattingApiProvider.getChattingApi().sendBulkMessages(form),
                  BulkMessageActivity.this, new BulkSentCallback(), null, 4, null);
            }
          }
        }
      });
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    Intrinsics.checkParameterIsNotNull(item, "item");
    // android.R.id.home is the up arrow enabled on the action bar, and tapping it finishes this
    // screen.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }
}
