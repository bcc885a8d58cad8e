/*
 * Adds no members to BaseFlavorMapperManager; all its behavior comes from that superclass.
 */
package es.zenravia.daga.service;

import es.zenravia.daga.service.base.BaseFlavorMapperManager;

public class MapperManager extends BaseFlavorMapperManager {


}
