/*
 * Caches named screens loaded from FXML and shows one at a time as the child of this StackPane,
 * fading between them. setScreen loads a missing screen through loadScreen, which binds it to an
 * injected controller found by class name and gives that controller this pane. The screens map is
 * the shared state that loading fills, setScreen reads and unloadScreen prunes.
 */
package com.brivaro.plugins.controller

import groovy.util.logging.Slf4j
import javafx.animation.KeyFrame
import javafx.animation.KeyValue
import javafx.animation.Timeline
import javafx.beans.property.DoubleProperty
import javafx.fxml.FXMLLoader
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.layout.StackPane
import javafx.util.Duration

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Slf4j
@Component
class ScreensController extends StackPane{

    /**
     * Duration takes milliseconds, so a switch fades out for 10 ms, then in for 10 ms.
     */
    private static final def FADE_DURATION_MILLISECONDS = 10

    @Autowired
    List<Controller> controllers

    private HashMap<String, Node> screens = new HashMap<>()

    /**
     * Add the screen to the collection
     */
    void addScreen(String name, Node screen){
        // Replaces any screen already stored under that name.
        screens.put(name, screen)
    }

    /**
     * Returns the Node with the appropriate name
     */
    Node getScreen(String name){
        return screens.get(name)
    }

    boolean loadScreen(String name, String resource){
        try{
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(resource))
            // the controller is picked by its class name containing "<name>Controller"
            def controller = controllers.find({it.class.name.contains(name + "Controller")})
            fxmlLoader.setController(controller)
            Parent screen = fxmlLoader.load()
            controller.setScreenParent(this)
            addScreen(name, screen)
            return true
        }catch (Exception e){
            // Any exception is only logged; the caller gets false and screens is unchanged.
            log.error(e.getMessage(), e)
            return false
        }
    }

    /**
     * Displays the screen with the given name, loading it first if it
     * isn't already loaded.
     *
     * @param name The name of the screen.
     *
     * @return false when the screen could not be loaded, else true.
     */
    boolean setScreen(final String name){
        def isLoaded = false

        // Load screen if it isn't already loaded
        if (screens.get(name) == null){
            // A screen that fails to load leaves the current one in place.
            if (!this.loadScreen(name, "/com/brivaro/plugins/view/" + name + ".fxml")) {
                return false
            }
        }
        isLoaded = true

        final DoubleProperty property = opacityProperty()

        if (!getChildren().isEmpty()){
            Timeline fade = new Timeline(
                    new KeyFrame(Duration.ZERO, new KeyValue(property, 1.0)),
                    new KeyFrame(new Duration(FADE_DURATION_MILLISECONDS), {
                        // Runs after the fade-out ends, swapping the old screen at index 0 for the
                        // new one.
                        getChildren().remove(0)                    //remove the displayed screen
                        getChildren().add(0, screens.get(name))     //add the screen
                        Timeline fadeIn = new Timeline(
                                new KeyFrame(Duration.ZERO, new KeyValue (property, 0.0)),
                                new KeyFrame(new Duration(FADE_DURATION_MILLISECONDS), new KeyValue(property, 1.0)))
                        fadeIn.play()
                    }, new KeyValue(property, 0.0)))
            fade.play()
        } else{
            // Starting at 0 makes the first screen fade in instead of appearing at once.
            setOpacity(0.0)
            getChildren().add(screens.get(name))       //nothing displayed yet, so just show it
            Timeline fadeIn = new Timeline(
                    new KeyFrame(Duration.ZERO, new KeyValue (property, 0.0)),
                    new KeyFrame(new Duration(FADE_DURATION_MILLISECONDS), new KeyValue(property, 1.0)))
            fadeIn.play()
        }
        return isLoaded
    }

    boolean unloadScreen(String name){
        // Only the cache entry goes; a displayed screen stays a child until the next setScreen
        // swaps it out.
        if (screens.remove(name) == null){
            log.error("Screen doesn\'t exist")
            return false
        } else{
            return true
        }
    }
}
