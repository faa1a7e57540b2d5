/*
 * Checks FadingTextView's fade-and-commit cycle with an interceptor that records each key event
 * and each committed text in one list. Setting text starts an animation, and the test steps its
 * transformation by hand. The text stays until fading_text_timeout ends, and is then passed to
 * onTextCommitted and cleared. Keys seen before the IME go to the interceptor, and touches are not
 * consumed.
 */
package com.zalletia.belnenex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.acer.belnenex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FadingTextViewTest {

    private final List<Object> intercepted = new ArrayList<>();

    @Test
    public void textFadesOutThenIsCommittedAndCleared() {
        FadingTextView view = new FadingTextView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        view.setInterceptor(new FadingTextView.Interceptor() {
            @Override
            public boolean onKeyIntercepted(int keyCode, KeyEvent event) {
                intercepted.add(event);
                return true;
            }

            @Override
            public boolean onTextCommitted(CharSequence commitText) {
                intercepted.add(commitText.toString());
                return true;
            }
        });
        int timeout = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.fading_text_timeout);

        view.setText("hello");
        Animation fade = view.getAnimation();
        Transformation transformation = new Transformation();
        // The first call at 1000 ms fixes the animation's start time, so alpha is still fully
        // opaque.
        fade.getTransformation(1000, transformation);
        assertEquals(1.0f, transformation.getAlpha(), 0.01f);
        // One millisecond before the timeout ends, nothing has been committed and the text
        // remains.
        fade.getTransformation(1000 + timeout - 1, transformation);
        assertEquals("hello", view.getText().toString());
        assertEquals(0, intercepted.size());

        // Past the timeout the fade ends at alpha 0, the text is committed exactly once, and the
        // view is empty.
        fade.getTransformation(1000 + timeout + 1, transformation);
        assertEquals(0.0f, transformation.getAlpha(), 0.01f);
        assertEquals(List.of("hello"), intercepted);
        assertEquals("", view.getText().toString());

        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // onKeyPreIme hands the very same event object to the interceptor.
        view.onKeyPreIme(KeyEvent.KEYCODE_A, key);
        assertSame(key, intercepted.get(1));
        // A touch down is not consumed by the view.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }
}
