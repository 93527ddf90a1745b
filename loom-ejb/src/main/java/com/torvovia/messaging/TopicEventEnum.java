/*
 * Closed set of topic event kinds, each tied to a lowercase text that is sent as the "event"
 * message property and mapped back from text.
 */
package com.torvovia.messaging;

import org.apache.commons.lang.StringUtils;

public enum TopicEventEnum {
    CREATED("created"),
    DELETED("deleted"),
    ARCHIVED("archived");

    private final String text;

    TopicEventEnum( String text ){
       this.text = text;
    }

    @Override
    public String toString()
    {
        return this.text;
    }

    /**
     * Matches ignoring case, so "CREATED" or "Created" both give CREATED. Null, empty, blank or
     * unknown text returns null rather than throwing.
     */
    public static TopicEventEnum fromString(String text)
    {
        if (StringUtils.isNotBlank(text))
        {
            final TopicEventEnum[] topicEvents = values();
            final int length = topicEvents.length;

            for(int i = 0; i < length; ++i)
            {
                TopicEventEnum topicEvent = topicEvents[i];
                if(topicEvent.text.equalsIgnoreCase(text))
                {
                    return topicEvent;
                }
            }
        }

        return null;
    }

}
