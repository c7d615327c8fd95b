/*
 * Wires PayActivity's three click handlers to views found under the given root, each wrapped in a
 * DebouncingOnClickListener. It keeps the views so that unbind can detach their listeners. Binding
 * happens once, in the constructor; unbind clears every reference, and a second call throws.
 */
package com.weldebex.app.vibrometronome;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PayActivity_ViewBinding implements Unbinder {
  private PayActivity target;

  private View view2131230866;

  private View view2131230766;

  private View view2131230765;

  @UiThread
  public PayActivity_ViewBinding(PayActivity target) {
    // Uses the window's decor view as the root, so the ids are searched across the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PayActivity_ViewBinding(final PayActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the id is absent, and the string names the method in the error
    // message.
    view = Utils.findRequiredView(source, R.id.recoveryTv, "method 'recoverPurchase'");
    view2131230866 = view;
    // Debouncing drops rapid repeat clicks, so a double tap calls recoverPurchase once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.recoverPurchase();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCancel, "method 'clickCancel'");
    view2131230766 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clickCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBuy, "method 'clickBuy'");
    view2131230765 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clickBuy();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second call finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131230866.setOnClickListener(null);
    view2131230866 = null;
    view2131230766.setOnClickListener(null);
    view2131230766 = null;
    view2131230765.setOnClickListener(null);
    view2131230765 = null;
  }
}
