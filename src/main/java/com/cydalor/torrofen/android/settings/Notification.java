package com.cydalor.torrofen.android.settings;

/**
 * Name (channel name) and small icon of the notifications the SDK posts.
 */
public class Notification {
    private final String name;
    private final int icon;

    public Notification(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
