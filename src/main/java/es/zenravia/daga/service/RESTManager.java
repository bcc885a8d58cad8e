/*
 * Exposes one lazily created RESTManager through the instance field inherited from
 * BaseRESTManager.
 */
package es.zenravia.daga.service;

import es.zenravia.daga.service.base.BaseRESTManager;

public class RESTManager extends BaseRESTManager {

    public static RESTManager getInstance() {
        if (instance == null) {
            instance = new RESTManager();
        }

        return (RESTManager) instance;
    }
}
