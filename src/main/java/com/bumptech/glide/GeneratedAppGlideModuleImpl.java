/*
 * Plugs the app's image loading settings into Glide. Option and component setup, and whether
 * modules listed in the manifest are read, all come from one GlideConfiguration created when this
 * class is constructed. No other module is excluded. Glide's request-manager retriever is handed a
 * factory, so every RequestManager it creates is an ImageRequestManager built from the same Glide
 * instance, lifecycle, tree node and context.
 */
package com.bumptech.glide;

import android.content.Context;

import app.ui.common.ImageRequestManager;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.veldevo.welvorix.android.util.GlideConfiguration;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide module entry that Glide looks up by this name at its first use: it applies
 * GlideConfiguration and makes Glide hand out ImageRequestManager instances.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final GlideConfiguration appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new GlideConfiguration();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no discovered module is skipped.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Each RequestManager Glide's retriever creates for an activity, fragment or the
        // application comes from this factory, so callers receive ImageRequestManager instances.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle,
                                        RequestManagerTreeNode treeNode, Context context) {
                return new ImageRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
