/*
 * Keeps the one MerchantRouteManager, built eagerly when this class is initialised.
 */
package com.bramelio.plugin.manager.route;

final class MerchantRouteManagerHolder {
    private static MerchantRouteManager routeManager = new MerchantRouteManager(null);

    public static MerchantRouteManager getRouteManager() {
        return routeManager;
    }
}
