/*
 * Wraps one of four generated floating-window bindings in a BindingFacade, so callers reach the
 * same widgets whichever layout is inflated. A ViewBinding of unknown type is sorted by
 * instanceof, while the typed overloads wrap their argument directly. getAdapterForMode takes the
 * binding from the service according to Mode. Every entry point returns null for null input and
 * makes a new wrapper on each call, keeping no state of its own.
 */
package com.example.qnjisuanqi.views.binding;

import androidx.viewbinding.ViewBinding;

import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.databinding.FloatingLayout2Binding;
import com.example.qnjisuanqi.databinding.FloatingLayoutBinding;
import com.example.qnjisuanqi.databinding.LayoutFloatRotated2Binding;
import com.example.qnjisuanqi.databinding.LayoutFloatRotatedBinding;

public final class BindingAdapters {
    private BindingAdapters() {}

    /**
     * The first matching instanceof wins. A ViewBinding that is none of the four types gives null
     * rather than an exception, so callers must null-check the result.
     */
    public static BindingFacade getAdapter(ViewBinding binding) {
        if (binding == null) return null;
        if (binding instanceof LayoutFloatRotatedBinding) {
            return new LayoutFloatRotatedBindingAdapter((LayoutFloatRotatedBinding) binding);
        } else if (binding instanceof LayoutFloatRotated2Binding) {
            return new LayoutFloatRotated2BindingAdapter((LayoutFloatRotated2Binding) binding);
        } else if (binding instanceof FloatingLayout2Binding) {
            return new FloatingLayout2BindingAdapter((FloatingLayout2Binding) binding);
        } else if (binding instanceof FloatingLayoutBinding) {
            return new FloatingLayoutBindingAdapter((FloatingLayoutBinding) binding);
        }
        return null;
    }

    public static BindingFacade getAdapter(LayoutFloatRotatedBinding b) {
        return b == null ? null : new LayoutFloatRotatedBindingAdapter(b);
    }

    public static BindingFacade getAdapter(LayoutFloatRotated2Binding b) {
        return b == null ? null : new LayoutFloatRotated2BindingAdapter(b);
    }

    public static BindingFacade getAdapter(FloatingLayoutBinding b) {
        return b == null ? null : new FloatingLayoutBindingAdapter(b);
    }

    public static BindingFacade getAdapter(FloatingLayout2Binding b) {
        return b == null ? null : new FloatingLayout2BindingAdapter(b);
    }

    // 便捷：按模式从服务中获取 Binding 适配器
    public static BindingFacade getAdapterForMode(Mode mode, NewFloatingWindowService svc) {
        if (mode == null || svc == null) return null;
        // The declared return type of each service getter decides, at compile time, which
        // getAdapter overload runs. A null binding from the service also gives null.
        switch (mode) {
            case MODE1:
                return getAdapter(svc.getBinding());
            case MODE2:
                return getAdapter(svc.getBinding2());
            case MODE3:
                return getAdapter(svc.getBindingRotated());
            case MODE4:
                return getAdapter(svc.getBindingRotated2());
            // Any Mode constant not listed here falls through to null.
            default:
                return null;
        }
    }
}
