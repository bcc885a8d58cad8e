/*
 * Concrete subclass of BaseSentQueueThread that adds no members or overrides.
 */
package es.zenravia.daga.service;

import es.zenravia.daga.service.base.BaseSentQueueThread;

public class SentQueueThread extends BaseSentQueueThread {
}
