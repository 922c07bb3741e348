/*
 * Stand-in for the support library's MediaRouter (obfuscated as android.support.a.a.g), which can't
 * be had here. Holds the phone's own route plus the routes a run or test offers with addRoute, and
 * calls back on the main looper.
 */
package android.support.a.a;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class g {

    private static g instance;

    private final List<f> routes = new ArrayList<>();
    private final List<a> callbacks = new ArrayList<>();
    private final f defaultRoute = new f("Phone", null, null, true);
    public f selected = defaultRoute;

    private g() {
        routes.add(defaultRoute);
    }

    public static g a(Context context) {
        if (instance == null) {
            instance = new g();
        }
        return instance;
    }

    /** A cast device appears; category as given by com.google.android.gms.cast.b.a(appId). */
    public f addRoute(String name, String description, String category) {
        f route = new f(name, description, category, false);
        routes.add(route);
        post(route, 1);
        return route;
    }

    public void removeRoute(f route) {
        routes.remove(route);
        post(route, 2);
    }

    public void a(android.support.a.a.f selector, a callback, int flags) {
        callbacks.add(callback);
    }

    public boolean a(android.support.a.a.f selector, int flags) {
        for (f route : routes) {
            if (!route.e() && route.c() && route.a(selector)) {
                return true;
            }
        }
        return false;
    }

    public List<f> a() {
        return routes;
    }

    public f b() {
        return defaultRoute;
    }

    private void post(f route, int what) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (a callback : new ArrayList<>(callbacks)) {
                if (what == 0) {
                    callback.a(this, route);
                } else if (what == 1) {
                    callback.c(this, route);
                } else {
                    callback.d(this, route);
                }
            }
        });
    }

    public abstract static class a {
        public void a(g router, f route) {
        }

        public void c(g router, f route) {
        }

        public void d(g router, f route) {
        }
    }

    public class f {
        private final String name;
        private final String description;
        private final String category;
        private final boolean isDefault;
        private final Bundle extras = new Bundle();
        public boolean enabled = true;

        f(String name, String description, String category, boolean isDefault) {
            this.name = name;
            this.description = description;
            this.category = category;
            this.isDefault = isDefault;
            extras.putString("name", name);
        }

        public String a() {
            return name;
        }

        public String getName() {
            return name;
        }

        public String b() {
            return description;
        }

        public boolean c() {
            return enabled;
        }

        public boolean e() {
            return isDefault;
        }

        public boolean a(android.support.a.a.f selector) {
            return selector.categories.contains(category);
        }

        public Bundle k() {
            return extras;
        }

        public void l() {
            selected = this;
            post(this, 0);
        }
    }
}
