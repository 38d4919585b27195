/*
 * Connects the btnCancel view in the activity's layout to the activity's onBtnCancelClick handler,
 * and removes that link again on unbind. The constructor must run before unbind, and unbind may
 * run only once.
 */
package com.galmevio.shifu.epayments.liqpay;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galmevio.shifu.R;

public class PayLiqPayActivity_ViewBinding implements Unbinder {
  private PayLiqPayActivity target;

  private View viewBtnCancel;

  public PayLiqPayActivity_ViewBinding(PayLiqPayActivity target) {
    // Uses the window's decor view as the root, so btnCancel is looked up across the whole
    // activity layout.
    this(target, target.getWindow().getDecorView());
  }

  public PayLiqPayActivity_ViewBinding(final PayLiqPayActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnCancel, "method 'onBtnCancelClick'");
    viewBtnCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Clearing the listener stops later clicks from reaching the released activity.
    viewBtnCancel.setOnClickListener(null);
    viewBtnCancel = null;
  }
}
