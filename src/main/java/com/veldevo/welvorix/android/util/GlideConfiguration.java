package com.veldevo.welvorix.android.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

/**
 * Reads the two sizes from MemorySizeCalculator and sets its two caches to 40% of them; the
 * registerComponents override is left empty.
 */
public class GlideConfiguration extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder){
        MemorySizeCalculator.Builder calculatorBuilder = new MemorySizeCalculator.Builder(context);
        MemorySizeCalculator calculator = calculatorBuilder.build();
        int bitmapPoolSize = calculator.getBitmapPoolSize();
        int memoryCacheSize = calculator.getMemoryCacheSize();

        // Both caches are limited to 40% of the calculated sizes
        builder.setBitmapPool(new LruBitmapPool((int)(bitmapPoolSize * 0.4)));
        builder.setMemoryCache(new LruResourceCache((int)(memoryCacheSize * 0.4)));
        // Requests get RGB_565 decoding by default, which uses two bytes per pixel against four
        // for ARGB_8888, halving bitmap memory.
        RequestOptions requestOptions = new RequestOptions().format(DecodeFormat.PREFER_RGB_565);
        builder.setDefaultRequestOptions(requestOptions);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
    }
}
