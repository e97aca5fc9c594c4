package com.veldevo.welvorix.android.util;

import android.content.Context;

import b.x.t;

import c.c.a.c_2;
import c.c.a.d_2;
import c.c.a.m.i.a0.h;
import c.c.a.m.i.a0.j;
import c.c.a.o.a_2;
import c.c.a.q.e_2;

import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Reads the two sizes from j and sets its two caches to 40% of them; the second a override is left
 * empty.
 */
public class GlideConfiguration extends a_2 {

    @Override
    public void a(Context context, d_2 builder){
        j.a_2 calculatorBuilder = new j.a_2(context);
        j calculator = new j(calculatorBuilder);
        int bitmapPoolSize = calculator.b;
        int memoryCacheSize = calculator.a;

        // Both caches are limited to 40% of the calculated sizes
        builder.e = new h((int)(bitmapPoolSize * 0.4));
        builder.c = new c.c.a.m.i.z.j((int)(memoryCacheSize * 0.4));
        // Engine gets RGB_565 decoding, which uses two bytes per pixel against four for ARGB_8888,
        // halving bitmap memory.
        e_2 requestOptions = new e_2().a(DecodeFormat.PREFER_RGB_565);
        c.c.a.e_2 engine = new c.c.a.e_2(builder, requestOptions);
        // The check message guards against a null engine before it is stored on the builder.
        t.a(engine, "Argument must not be null");
        builder.l = engine;
    }

    @Override
    public void a(Context context, c_2 glide, Registry registry) {
    }
}
