/*
 * Keeps one process-wide MediaRouter listener that finds routes matching a single cast control
 * category, filters and name-sorts them for pickers, and remembers the route chosen for casting. A
 * choice arrives either through connect or through the router's selection callback; either way the
 * route is stored and CastService is started, and the service reads it back through getRoute while
 * it is being created. disconnect and clearRoute drop the stored route and reselect the router's
 * default route.
 */
package com.telvitec.rube.cast;

import android.content.Context;
import android.content.Intent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import com.telvitec.rube.book.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CastRouteManager extends MediaRouter.Callback {

    private static CastRouteManager instance;

    private final MediaRouter router;

    private final MediaRouteSelector selector;

    /**
     * Route from the most recent connect call. It is null until then and again after clearRoute,
     * and CastService treats null as nothing to cast to.
     */
    private MediaRouter.RouteInfo route;

    /**
     * Uses the application context, so the singleton does not keep an activity alive. Because the
     * callback is registered here, discovery runs for as long as the instance exists.
     */
    private CastRouteManager(Context context) {
        router = MediaRouter.getInstance(context.getApplicationContext());
        String receiverId = CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID");
        selector = new MediaRouteSelector.Builder().addControlCategory(receiverId).build();
        router.addCallback(selector, this, 1);
    }

    public static CastRouteManager getInstance() {
        if (instance == null) {
            instance = new CastRouteManager(AppState.getContext());
        }

        return instance;
    }

    public static boolean isLegacyRoute(MediaRouter.RouteInfo route) {
        return false;
    }

    /**
     * A route qualifies only if it is not the device's default route, is currently enabled, and
     * matches the selector's control category.
     */
    private boolean isUsable(MediaRouter.RouteInfo route) {
        return !route.isDefault()
                && route.isEnabled() && route.matchesSelector(selector);
    }

    /**
     * The route must be stored before the service starts, because CastService.onCreate reads it
     * and stops itself when it is null.
     */
    public void connect(MediaRouter.RouteInfo route) {
        this.route = route;
        AppState.getContext().startService(
                new Intent(AppState.getContext(), CastService.class));
    }

    /**
     * Null or unusable selections, including the default route, are ignored, so no service is
     * started for them.
     */
    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        if (route != null && isUsable(route)) {
            connect(route);
        }
    }

    /**
     * Reports whether any route matching the selector is available, not whether a route has been
     * connected.
     */
    public boolean isConnected() {
        return router.isRouteAvailable(selector, 1);
    }

    public MediaRouter.RouteInfo getRoute() {
        return route;
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
    }

    /**
     * Builds a fresh list on each call, sorted by case-sensitive name order. For example, routes
     * named "Living" and "Den" come back as Den, Living.
     */
    public List<MediaRouter.RouteInfo> getRoutes() {
        List<MediaRouter.RouteInfo> connectableRoutes = new ArrayList<>();

        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (isUsable(route)) {
                connectableRoutes.add(route);
            }
        }

        Collections.sort(connectableRoutes, new Comparator<MediaRouter.RouteInfo>() {
            @Override
            public int compare(MediaRouter.RouteInfo lhs, MediaRouter.RouteInfo rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        return connectableRoutes;
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
    }

    public void disconnect() {
        clearRoute();
        AppState.getContext().stopService(
                new Intent(AppState.getContext(), CastService.class));
    }

    /**
     * Does nothing when no route is stored, so repeated calls from disconnect and
     * CastService.onDestroy are harmless.
     */
    void clearRoute() {
        if (route != null) {
            router.getDefaultRoute().select();
            route = null;
        }
    }
}
