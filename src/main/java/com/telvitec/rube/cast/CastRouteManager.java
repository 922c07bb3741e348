package com.telvitec.rube.cast;

import android.content.Context;
import android.content.Intent;
import android.support.a.a.f;
import android.support.a.a.g;

import com.telvitec.rube.book.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CastRouteManager extends g.a {

    private static CastRouteManager instance;

    private final g router;

    private final f selector;

    private g.f route;

    private CastRouteManager(Context context) {
        router = g.a(context.getApplicationContext());
        String receiverId = com.google.android.gms.cast.b.a("YOUR_CAST_APP_ID");
        selector = new f.a().a(receiverId).a();
        router.a(selector, this, 1);
    }

    public static CastRouteManager getInstance() {
        if (instance == null) {
            instance = new CastRouteManager(AppState.getContext());
        }

        return instance;
    }

    public static boolean isLegacyRoute(g.f route) {
        return false;
    }

    private boolean isUsable(g.f route) {
        return !route.e()
                && route.c() && route.a(selector);
    }

    public void connect(g.f route) {
        this.route = route;
        AppState.getContext().startService(
                new Intent(AppState.getContext(), CastService.class));
    }

    @Override
    public void a(g router, g.f route) {
        if (route != null && isUsable(route)) {
            connect(route);
        }
    }

    public boolean isConnected() {
        return router.a(selector, 1);
    }

    public g.f getRoute() {
        return route;
    }

    @Override
    public void c(g router, g.f route) {
    }

    public List<g.f> getRoutes() {
        List<g.f> connectableRoutes = new ArrayList<>();

        for (g.f route : router.a()) {
            if (isUsable(route)) {
                connectableRoutes.add(route);
            }
        }

        Collections.sort(connectableRoutes, new Comparator<g.f>() {
            @Override
            public int compare(g.f lhs, g.f rhs) {
                return lhs.a().compareTo(rhs.a());
            }
        });

        return connectableRoutes;
    }

    @Override
    public void d(g router, g.f route) {
    }

    public void disconnect() {
        clearRoute();
        AppState.getContext().stopService(
                new Intent(AppState.getContext(), CastService.class));
    }

    void clearRoute() {
        if (route != null) {
            router.b().l();
            route = null;
        }
    }
}
