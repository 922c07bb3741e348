/*
 * Stand-in for the support library's MediaRouter, which can't be had here. Holds the phone's own
 * route plus the routes a run or test offers with addRoute, and calls back on the main looper.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MediaRouter {

    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<Callback> callbacks = new ArrayList<>();
    private final RouteInfo defaultRoute = new RouteInfo("Phone", null, null, true);

    private MediaRouter() {
        routes.add(defaultRoute);
    }

    /**
     * The context is ignored and any thread may call this, while the support library requires the
     * main thread.
     */
    public static MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /** A cast device appears; category as given by CastMediaControlIntent.categoryForCast(appId). */
    public RouteInfo addRoute(String name, String description, String category) {
        RouteInfo route = new RouteInfo(name, description, category, false);
        routes.add(route);
        post(route, true);
        return route;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        // Selector and flags are ignored, so callbacks hear of every route, and a callback added
        // twice is called twice; the support library filters by selector and keeps one record per
        // callback.
        callbacks.add(callback);
    }

    public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        for (RouteInfo route : routes) {
            if (!route.isDefault() && route.isEnabled() && route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    private void post(RouteInfo route, boolean added) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Callback callback : new ArrayList<>(callbacks)) {
                if (added) {
                    callback.onRouteAdded(this, route);
                } else {
                    callback.onRouteSelected(this, route);
                }
            }
        });
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    public class RouteInfo {
        private final String name;
        private final String description;
        private final String category;
        private final boolean isDefault;
        private final Bundle extras = new Bundle();

        RouteInfo(String name, String description, String category, boolean isDefault) {
            this.name = name;
            this.description = description;
            this.category = category;
            this.isDefault = isDefault;
            extras.putString("name", name);
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.categories.contains(category);
        }

        public Bundle getExtras() {
            return extras;
        }

        public void select() {
            // This only tells callbacks: no route becomes selected here and no onRouteUnselected
            // follows, as it would in the support library.
            post(this, false);
        }
    }
}
