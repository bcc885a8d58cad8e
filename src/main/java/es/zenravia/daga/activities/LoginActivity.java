package es.zenravia.daga.activities;

import es.zenravia.daga.activities.base.BaseFlavorLoginActivity;

/**
 * Login screen of this flavor; the whole behaviour is in BaseFlavorLoginActivity.
 */
public class LoginActivity extends BaseFlavorLoginActivity {
}
