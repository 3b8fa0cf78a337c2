package com.syrorio.utils;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.PopupMenu;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 
 * 
 * Access to enhanced system tray in JDK 1.6
 * 
 * Dynamically references enhanced features of Tray on Windows, will compile
 * without 1.6 and on Unix (but does not perform any tray actions unless 1.6 is
 * present)
 * 
 * 
 * 
 * 
 */
public class TrayNotifier {

    /**
     * A static member which contains the singleton reference to the system tray
     */
    private static Object systemTrayObject = null;

    /**
     * A static member which contains the system tray class's reference
     */
    private static Class systemTrayClass;

    /**
     * Filled in only by a fully successful isSupported probe; stays null otherwise.
     */
    private static Dimension trayIconSize;

    /**
     * The tray icon's image
     */
    private Image image;

    /**
     * The tray icon instance.
     */
    private Object trayIconObject = null;

    /**
     * Tray icon class
     */
    private Class trayIconClass;

    /**
     * Will contain a Class reference for message type, if supported
     */
    private Class messageTypeClass;

    /**
     * Tray icon add method
     */
    private Method systemTrayAdd;

    /**
     * Tray icon remove method
     */
    private Method systemTrayRemove;

    /**
     * Set popup menu method for tray icon
     */
    private Method trayIconSetPopup;

    /**
     * Set image method for tray icon
     */
    private Method trayIconSetImage;

    /**
     * Display a message (bubble with notification)
     */
    private Method trayIconDisplayMessage;

    /**
     * Auto size method for the icon
     */
    private Method trayIconSetAutoSize;

    /**
     * Tray Tool tip text set method
     */
    private Method trayIconSetTooltip;

    /**
     * An array which stores all of the message types.
     */
    private Object[] messageTypeEnums = null;

    /**
     * Cached result of the system tray support check
     */
    private static Boolean supported = null;

    /**
     * Get the tray icon size - only available on 1.6 and NA on Unix.
     * 
     */
    public static Dimension getTrayIconSize() {
        // Every failure, including lack of tray support, is printed and reported as a null size.
        try {
            if (!isSupported()) {
                throw new TrayIconNotSupportedException();
            }
            return trayIconSize;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the tray's tool tip text to the String passed in.
     * 
     */
    public void setToolTip(String text) {
        // A null tool tip is replaced by an empty string.
        if (text == null) {
            text = "";
        }
        try {
            if (!isSupported()) {
                throw new TrayIconNotSupportedException();
            }
            trayIconSetTooltip.invoke(trayIconObject, text);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Sets the tray's image auto resize off if the param passed in is false
     * I.e. this means it should not be auto sized
     * 
     */
    public void setImageAutoSize(boolean value) {
        try {
            if (!isSupported()) {
                throw new TrayIconNotSupportedException();
            }
            // The flag is boxed because reflective invoke takes Object arguments; invoke unboxes
            // it for the boolean parameter.
            trayIconSetAutoSize.invoke(trayIconObject, new Boolean(value));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Check if the user is running Java 1.6 compatible of the System Tray
     * features. Note, most systems using 1.6 which do not support explicitly
     * use Unix and would not be able to use the System Tray
     * 
     * 
     * @return true if supported and if using 1.6+
     */
    public static boolean isSupported() {
        // Only a completed probe is cached. If the probe throws, supported stays null and the
        // whole probe runs again on the next call.
        if (supported != null) {
            return supported.booleanValue();
        }
        try {
            systemTrayClass = Class.forName("java.awt.SystemTray");

            Method getSystemTray = systemTrayClass.getDeclaredMethod("getSystemTray");
            // getSystemTray is called before isSupported. Where the platform has no tray it
            // throws, so the catch returns false without caching.
            systemTrayObject = getSystemTray.invoke(null);

            Method isSupportedMethod = systemTrayClass.getDeclaredMethod("isSupported");
            // A false answer from the platform is cached here and returned on every later call.
            supported = (Boolean) isSupportedMethod.invoke(null);

            Method getTrayIconSizeMethod = systemTrayClass.getMethod("getTrayIconSize");
            trayIconSize = (Dimension) getTrayIconSizeMethod.invoke(systemTrayObject);
            return supported.booleanValue();
        } catch (Throwable t) {
            return false;
        }
    }

    public TrayNotifier(Image image) throws TrayIconNotSupportedException {
        this.image = image;
        try {

            if (!isSupported()) {
                throw new TrayIconNotSupportedException();
            }

            // Every tray class and method is resolved by name, so this class loads and runs on a
            // JRE without java.awt.TrayIcon.
            trayIconClass = Class.forName("java.awt.TrayIcon");

            messageTypeClass = Class.forName("java.awt.TrayIcon$MessageType");

            Method getEnumConstants = Class.class.getDeclaredMethod("getEnumConstants");

            // Constants come back in MessageType declaration order (ERROR, WARNING, INFO, NONE).
            // The display methods rely on indices 0 to 3 matching that order.
            messageTypeEnums = (Object[]) getEnumConstants.invoke(messageTypeClass);

            systemTrayAdd = systemTrayClass.getMethod("add", trayIconClass);

            systemTrayRemove = systemTrayClass.getMethod("remove", trayIconClass);

            Constructor trayConstructor = trayIconClass.getConstructor(new Class[] { Image.class });

            trayIconObject = trayConstructor.newInstance(new Object[] { image });

            trayIconSetPopup = trayIconClass.getMethod("setPopupMenu", new Class[] { PopupMenu.class });

            trayIconSetImage = trayIconClass.getMethod("setImage", new Class[] { Image.class });

            trayIconDisplayMessage = trayIconClass.getMethod("displayMessage", new Class[] { String.class,
                    String.class, messageTypeClass });

            trayIconSetAutoSize = trayIconClass.getMethod("setImageAutoSize", new Class[] { boolean.class });

            trayIconSetTooltip = trayIconClass.getMethod("setToolTip", new Class[] { String.class });

            // Add the Tray icon
            systemTrayAdd.invoke(systemTrayObject, new Object[] { trayIconObject });

        } catch (Throwable t) {
            // Any reflective or tray error is printed and turned into the single checked exception
            // callers see.
            t.printStackTrace();
            throw new TrayIconNotSupportedException();
        }
    }

    /**
     * Set the tray icon's popup menu to the menu passed in, nothing will
     * happen if the java 1.6 isn't present, null is passed in or if the menu
     * hasn't been setup
     * 
     */
    public void setPopupMenu(PopupMenu menu) {
        if (trayIconObject == null) {
            return;
        }
        if (menu == null) {
            return;
        }
        try {
            trayIconSetPopup.invoke(trayIconObject, new Object[] { menu });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void removeTrayIcon() {
        if (trayIconObject == null) {
            return;
        }
        try {
            systemTrayRemove.invoke(systemTrayObject, new Object[] { trayIconObject });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void setImage(Image image) {
        // The field is updated even when the icon is absent or the image is null.
        this.image = image;
        if (trayIconObject == null) {
            return;
        }
        if (image == null) {
            return;
        }
        try {
            trayIconSetImage.invoke(trayIconObject, new Object[] { image });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Displays an error balloon for a user level 'error'. The params passed in
     * will be the title for the error balloon tip and the text
     * 
     */
    public void displayError(String balloonTipTitle, String text) {
        // Index 0 is MessageType.ERROR.
        displayMessage(balloonTipTitle, text, messageTypeEnums[0]);
    }

    /**
     * Displays a warning balloon for a user level 'warning'. The params
     * passed in will be the title for the warning balloon tip and the text
     * 
     */
    public void displayWarning(String balloonTipTitle, String text) {
        // Index 1 is MessageType.WARNING.
        displayMessage(balloonTipTitle, text, messageTypeEnums[1]);
    }

    /**
     * Displays a popup balloon for a user level 'information'. The
     * params passed in will be the title for the information balloon tip and
     * the text
     * 
     */
    public void displayInfo(String balloonTipTitle, String text) {
        // Index 2 is MessageType.INFO.
        displayMessage(balloonTipTitle, text, messageTypeEnums[2]);
    }

    /**
     * Displays a popup message.The params passed in will be the title for the
     * information balloon tip and the text
     * 
     */
    public void displayMessage(String balloonTipTitle, String text) {
        // Index 3 is MessageType.NONE, a balloon without a type icon.
        displayMessage(balloonTipTitle, text, messageTypeEnums[3]);
    }

    /**
     * Show a message balloon with the message type passed in. The params passed
     * in will be the title for the information balloon tip and the text
     * 
     */
    private void displayMessage(String balloonTipTitle, String text, Object messageEnum) {
        if (trayIconObject == null) {
            return;
        }
        // A null title or text is silently dropped and no balloon is shown.
        if (balloonTipTitle == null) {
            return;
        }
        if (text == null) {
            return;
        }
        if (messageEnum == null) {
            return;
        }
        try {
            trayIconDisplayMessage.invoke(trayIconObject, new Object[] { balloonTipTitle, text, messageEnum });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Carries no message; it only signals that the tray could not be used.
     */
    public static class TrayIconNotSupportedException extends Exception {
    }

}
