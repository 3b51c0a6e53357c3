// Stand-in for Google Places (not servable here): how the search screen would be shown.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    OVERLAY,
}
