/*
 * Contract through which a screen receives the `ScreensController` it uses for navigation.
 */
package com.brivaro.plugins.controller

interface Controller {

    void setScreenParent(ScreensController screenParent)
}
