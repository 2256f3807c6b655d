/*
 * Bottom sheet where the user types an auto-greeting message. A confirm tap with text that is not
 * blank saves the message to AutoGreetingMessageCache, dismisses the sheet and then runs the
 * optional callback given to setOnConfirm. Views are looked up through findCachedView, which keeps
 * findViewById results in viewCache keyed by id. onDestroyView empties that cache so a later view
 * hierarchy is searched afresh instead of returning views from a destroyed one.
 */
package kr.pelvara.common.setting.premium;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.HashMap;

import kr.pelvara.common.R;
import kr.pelvara.common.entity.message.AutoGreetingMessageCache;
import kr.pelvara.common.widget.LayoutBottomSheetFragment;

public final class AddAutoGreetingDialog extends LayoutBottomSheetFragment {
   /**
    * Optional hook run after a successful save; when it is null the sheet only saves and closes.
    */
   private Function0<Unit> onConfirm;
   private HashMap viewCache;

   public AddAutoGreetingDialog() {
      // The layout id is handed to the base class in the constructor so it is already set before
      // the view is created.
      Integer layoutResId = Integer.valueOf(R.layout.dialog_add_auto_greeting);
      this.setLayoutResId(layoutResId);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      Intrinsics.checkParameterIsNotNull(view, "view");
      super.onViewCreated(view, savedInstanceState);
      Button confirmButton = (Button)this.findCachedView(R.id.buttonConfirm);
      confirmButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clickedView) {
            EditText editText = (EditText)AddAutoGreetingDialog.this.findCachedView(R.id.editTextAutoGreetingMessage);
            Intrinsics.checkExpressionValueIsNotNull(editText, "editTextAutoGreetingMessage");
            String message = editText.getText().toString();
            // Only input that is not blank is saved; otherwise the tap does nothing and
            // the sheet stays open.
            if(!StringsKt.isBlank(message)) {
               // The order is save, dismiss, then callback, so a host that reloads in the callback
               // already sees the new message.
               AutoGreetingMessageCache.INSTANCE.addMessage(message);
               // The state-loss variant still dismisses if the host's state has already been
               // saved, instead of throwing.
               AddAutoGreetingDialog.this.dismissAllowingStateLoss();
               Function0<Unit> callback = AddAutoGreetingDialog.this.getOnConfirm();
               if(callback != null) {
                  callback.invoke();
               }
            }

         }
      });
   }

   public final void setOnConfirm(Function0<Unit> onConfirm) {
      this.onConfirm = onConfirm;
   }

   @Override
   public void clearViewCache() {
      HashMap cache = this.viewCache;
      if(cache != null) {
         cache.clear();
      }

   }

   public final Function0<Unit> getOnConfirm() {
      return this.onConfirm;
   }

   /**
    * When getView() returns null nothing is cached, so a later lookup tries again once the root view
    * exists.
    */
   @Override
   public View findCachedView(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(Integer.valueOf(id));
      if(view == null) {
         View root = this.getView();
         if(root == null) {
            view = null;
         } else {
            // findViewById may return null, and that null is stored too; because get then yields
            // null, the next call looks again.
            view = root.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
         }
      }

      return view;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Views cached for this hierarchy must not outlive it, or the next onViewCreated would get
      // views from a destroyed layout.
      this.clearViewCache();
   }
}
