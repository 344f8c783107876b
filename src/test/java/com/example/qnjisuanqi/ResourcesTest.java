/*
 * Two Robolectric smoke tests: the main activity reaches RESUMED with a Flutter engine, and every
 * view binding inflates with the view tree and default visibilities that the overlay code depends
 * on.
 */
package com.example.qnjisuanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.example.qnjisuanqi.databinding.ActivityPermissionsettingsBinding;
import com.example.qnjisuanqi.databinding.DialogOverlayPermissionBinding;
import com.example.qnjisuanqi.databinding.FloatHistoryItemBinding;
import com.example.qnjisuanqi.databinding.FloatingLayout2Binding;
import com.example.qnjisuanqi.databinding.FloatingLayoutBinding;
import com.example.qnjisuanqi.databinding.ItemPlayerDataBinding;
import com.example.qnjisuanqi.databinding.LayoutFloatRotated2Binding;
import com.example.qnjisuanqi.databinding.LayoutFloatRotatedBinding;
import com.example.qnjisuanqi.databinding.LayoutNumItem2Binding;
import com.example.qnjisuanqi.databinding.LayoutNumItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void mainActivityLaunches() {
        AppState.restartApp();
        // setup() drives the activity through create, start and resume, so RESUMED here means none
        // of those steps threw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertNotNull(activity.getFlutterEngine());
    }

    @Test
    public void everyBindingInflatesItsLayout() {
        Context ctx = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        FloatingLayoutBinding f1 = FloatingLayoutBinding.inflate(inflater);
        FloatingLayout2Binding f2 = FloatingLayout2Binding.inflate(inflater);
        LayoutFloatRotatedBinding r1 = LayoutFloatRotatedBinding.inflate(inflater);
        LayoutFloatRotated2Binding r2 = LayoutFloatRotated2Binding.inflate(inflater);
        // Both the first floating layout and the second rotated layout use llPpopWindow as their
        // root view.
        assertSame(f1.getRoot(), f1.llPpopWindow);
        assertSame(r2.getRoot(), r2.llPpopWindow);
        // the code relies on these placements
        assertSame(f1.aiMessage, f1.testc.getParent());
        assertSame(f1.llNumList, f1.numList.getParent());
        // This fails if the indicator's background in the layout is changed to anything other than
        // a GradientDrawable, such as a colour or a bitmap.
        assertTrue(f1.recordAuthIndicator.getBackground() instanceof GradientDrawable);
        assertTrue(f1.getRoot().isClickable());
        // Only the first floating layout shows the manual reset button by default; the second
        // layout and the first rotated layout hide it.
        assertEquals(View.VISIBLE, f1.manualResetBtn.getVisibility());
        assertEquals(View.GONE, f2.manualResetBtn.getVisibility());
        assertEquals(View.GONE, r1.manualResetBtn.getVisibility());
        FloatHistoryItemBinding history = FloatHistoryItemBinding.inflate(inflater);
        // The history label sits exactly two levels below the item's root view, so wrapping it in
        // one more layout fails this check.
        assertSame(history.getRoot(), history.historyLabel.getParent().getParent());
        assertNotNull(ItemPlayerDataBinding.inflate(inflater).playLog);
        assertNotNull(LayoutNumItemBinding.inflate(inflater).number);
        assertNotNull(LayoutNumItem2Binding.inflate(inflater).dividerVertical);
        assertNotNull(DialogOverlayPermissionBinding.inflate(inflater).btnOpenPermission.getText());
        assertNotNull(ActivityPermissionsettingsBinding.inflate(inflater).status);
        // decodeResource returns null when the resource cannot be decoded as a picture, so this
        // proves showmodel is a real bitmap.
        assertNotNull(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.showmodel));
    }
}
