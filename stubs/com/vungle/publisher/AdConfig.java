// Stand-in for the Vungle SDK, whose servers can't be reached here: the play settings.
package com.vungle.publisher;

public class AdConfig {
}
