/*
 * Re-exports the SmartScrollView styleable array and the index of its maxHeight attribute.
 */
package updater;

import com.acer.belnenex.R;

public final class StyleIds {

    public static final int[] ATTRS = R.styleable.SmartScrollView;
    public static final int MAX_HEIGHT = R.styleable.SmartScrollView_maxHeight;

}
