/*
 * An entry activity that adds nothing to the flavour-specific splash base.
 */
package es.zenravia.daga.activities;

import es.zenravia.daga.activities.base.BaseFlavorSplashActivity;

public class SplashActivity
        extends BaseFlavorSplashActivity {
}
