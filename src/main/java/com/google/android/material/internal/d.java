/*
 * Abstract ImageButton whose only constructor passes a null Context to its superclass.
 */
package com.google.android.material.internal;

import android.widget.ImageButton;

public abstract class d extends ImageButton {
    protected d() {
        super(null);
    }
}
