/*
 * Publishes each message to the exchange with a routing key made by joining, with dots, the values
 * named in the "topics" setting, after removing the metadata entries listed in "cleanHeaders". A
 * topic entry prefixed "metadata." reads message metadata, and any other entry reads a message
 * field. When no topics are configured, put publishes nothing.
 */
package com.lanretro.rabbit;

import com.rabbitmq.client.Channel;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts messages on a topic exchange, using a routing key built from the configured topics.
 */
public class TopicExchangeModule extends OutputQueue
{
    private static final Logger logger = LoggerFactory.getLogger(TopicExchangeModule.class);
    
    private static final String Topics = "topics";
    private static final String MetadataPrefix = "metadata.";
    private static final String CleanHeaders = "cleanHeaders";
    
    private final List<String> topics;
    private final List<String> cleanHeaders;
    
    public TopicExchangeModule(Settings config, Source<Message> source) {
        super(config, source);
        
        this.topics = topics(config);
        this.cleanHeaders = cleanHeaders(config);
    }
    
    @Override
    protected void put(final Channel channel, final String exchange, final Message msg) throws IOException
    {
        // A null topics list means the setting was missing or empty, and in that case the message
        // is not sent.
        if (topics != null)
        {
            final StringBuilder sb;
            
            sb = new StringBuilder(100);

            // Example: topics ["type", "metadata.region"] with field type "order" and metadata
            // region "eu" give the key "order.eu"; a missing value appends the text "null".
            for (final String t : topics)
            {
                final Object word;
                
                if (t.startsWith(MetadataPrefix))
                    word = msg.metadata(t.substring(MetadataPrefix.length()));
                else
                    word = msg.get(t);
                
                sb.append(word).append('.'); 
            }
            
            // Removes the trailing dot; topics is never empty here, so there is always one to
            // remove.
            sb.setLength(sb.length() - 1);
            
            put(channel, exchange, cleanup(msg), sb.toString());
        }
    }
    
    private static List<String> topics(Settings config)
    {
        final List<String> list;
        
        list = config.get(Topics);
        
        // An empty list is treated the same as a missing one.
        if (Lists.isEmpty(list))
        {
            logger.warn("Using topic exchange without any topics.");
            return null;
        }
        
        return list;
    }
    
    private List<String> cleanHeaders(Settings config)
    {
        List<String> list;

        list = config.get(CleanHeaders);
        // Only an absent setting gets the default ["authorization"]; an explicit empty list turns
        // cleaning off.
        if (list == null)
        {
            logger.warn("Using topic exchange without cleaning any headers. Adding removing authorization header.");
            list = new ArrayList<>(1);
            list.add("authorization");
        }
        
        return list;
    }
    
    private Message cleanup(Message msg) throws IOException
    {
        Map<String, Object>  meta;
        
        meta = msg.metadata();
        if (meta != null && !cleanHeaders.isEmpty())
        {
            Map<String, Object> map;
            
            map = new HashMap<>(meta.size());
            for (Map.Entry<String, Object> pair : meta.entrySet()) {
                String key;
                
                // Metadata keys are lowercased before the lookup but the configured names are not,
                // so entries in cleanHeaders must be lowercase to match.
                key = pair.getKey().toLowerCase();
                
                if (!cleanHeaders.contains(key))
                    map.put(pair.getKey(), pair.getValue());
            }
            
            // Builds a new message from the decoded body and a filtered copy of the metadata.
            return SimpleMessage.message(msg.decode(), map);
        }
        else
        {
            return msg;
        }
    }
}
