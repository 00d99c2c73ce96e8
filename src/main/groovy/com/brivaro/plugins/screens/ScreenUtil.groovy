/*
 * Hosts the JavaFX screens inside a Swing dialog and later closes such dialogs. initAndShowGUI
 * records the screen to show in AppContext, opens the dialog and hands scene building to the
 * JavaFX thread, where createScene reads that screen back. closeWindow finds the dialogs again by
 * their brand title.
 */
package com.brivaro.plugins.screens

import com.brivaro.plugins.common.AppContext
import com.brivaro.plugins.controller.ScreensController

import java.awt.Color
import java.awt.Window

import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.Group
import javafx.scene.Scene

import javax.swing.JDialog

import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Slf4j
@Component
class ScreenUtil {

    @Autowired
    ScreensController mainContainer

    void initAndShowGUI(String screen, Window parentWindow) {

        // Must be set before the runLater below, because createScene reads it on the JavaFX
        // thread.
        AppContext.initScreen = screen

        def jDialog = new JDialog(parentWindow)
        def fxPanel = new JFXPanel()
        jDialog.title = AppContext.BRAND_NAME
        jDialog.contentPane.background = new Color(0, 24, 24)
        jDialog.add(fxPanel)
        jDialog.setSize(600, 430)
        // Uses getActiveWindow; when no window is focused or active it gets null, and Swing
        // centres the dialog on the screen.
        jDialog.setLocationRelativeTo(activeWindow)
        jDialog.visible = true
        // Keeps the JavaFX runtime alive after this panel closes, so later dialogs can start new
        // scenes.
        Platform.setImplicitExit(false)
        Platform.runLater { fxPanel.scene = createScene() }
    }

    /**
     * Builds the scene that shows the initial screen
     */
    private Scene createScene() throws Exception {
        mainContainer.setScreen(AppContext.initScreen)
        def root = new Group()
        root.children.addAll(mainContainer)
        return new Scene(root)
    }

    void closeWindow(Long seconds) {

        // Fires once after seconds * 1000 milliseconds, so 3 becomes 3000, on a daemon timer
        // that ends with its task.
        def timer = new Timer(true)
        timer.schedule({

            Window.getWindows().reverse().each { Window window ->
                if ((window instanceof JDialog) &&
                        window.title == AppContext.BRAND_NAME) {
                    log.debug("closing window ${window} ")
                    window.dispose()
                }
            }
            timer.cancel()

        }, seconds * 1000)
    }

    private Window getActiveWindow() {
        for (Window window : Window.getWindows()) {
            if (window.isFocused() || window.isActive()) {
                return window
            }
        }
        return null
    }

}
