/*
 * Re-exports the generated boolean resource id enableFileProvider as a constant.
 */
package config;

import com.acer.belnenex.R;

public final class ConfigResources {

    public static final int enableFileProvider = R.bool.enableFileProvider;

}
