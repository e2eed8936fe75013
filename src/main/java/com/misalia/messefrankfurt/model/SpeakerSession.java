package com.misalia.messefrankfurt.model;

/**
 * A session as listed on a speaker's page. It wraps the shared Session, so the section set for
 * this list does not change the section of the session in the session list.
 */
public class SpeakerSession extends AbstractBaseModel {

    private final Session session;

    public SpeakerSession(Session session) {
        this.session = session;
    }

    @Override
    public String getId() {
        return session.getId();
    }

    @Override
    public String getDisplayTitle() {
        return session.getDisplayTitle();
    }

    @Override
    public String getDisplaySubTitle() {
        return session.getDisplaySubTitle();
    }

    @Override
    public String getContentType() {
        return session.getContentType();
    }

    @Override
    public IListContent getItem() {
        return session;
    }
}
