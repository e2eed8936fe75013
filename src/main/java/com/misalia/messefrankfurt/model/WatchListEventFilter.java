package com.misalia.messefrankfurt.model;

/**
 * The event filter of the watch list, stored apart from the one of the event list. Besides the
 * event orders it takes "individually", which keeps the order of the watch list.
 */
public class WatchListEventFilter extends EventFilter implements IWatchListFilter {
}
