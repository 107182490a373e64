/*
 * Serves request/reply over RabbitMQ: handleDelivery turns each incoming delivery into a Message
 * whose metadata holds the lowercased AMQP headers plus the reply-to queue and the correlation id,
 * and offers it to the sink for processing. Replies travel the other way on the separate source:
 * every channel made by createChannel gets a daemon ReplyThread that takes messages from that
 * source and publishes each one to its reply-to queue through the default exchange. The reply-to
 * and correlation-id metadata entries are the only link between a request and its reply, so
 * whatever produces replies must keep them. A delivery whose content type cannot be turned into a
 * message is answered with a 400 reply, which is put straight onto the source when the source is a
 * Queue.
 */
package com.lanretro.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.lanretro.lib.app.Module;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Queue;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitRpcQueue extends RabbitInputQueue
    implements Module.Producer, Module.Transformer
{
    private static final Logger logger = LoggerFactory.getLogger(RabbitRpcQueue.class);
    
    /**
     * These names are used as metadata keys on the request and are read back from the reply; they
     * are spelled like the lowercased AMQP header names.
     */
    private static final String CorrelationId = "correlation-id";
    private static final String ReplyTo = "reply-to";
    
    /**
     * Each ReplyThread reads replies from here, and reply() puts error replies here.
     */
    private final Source<Message> source;
    private final Sink<Message> sink;
    
    public RabbitRpcQueue(Settings config, Source<Message> source, Sink<Message> sink) {
        super(config);
        this.source = source;
        this.sink = ensure(sink);
    }
    
    @Override
    protected boolean handleDelivery(QueueingConsumer.Delivery delivery) throws InterruptedException
    {
        Message req;
        Map<String, Object> amqpHeaders,
                            meta;
        AMQP.BasicProperties props;
        String replyTo,
               correlationId;
        
        props = delivery.getProperties();
        
        replyTo = props.getReplyTo();
        
        // A request without reply-to can never be answered, so it is rejected before any other
        // work; missingHeader supplies the exception that is thrown.
        if (replyTo == null)
        {
            throw missingHeader(ReplyTo);
        }
        
        correlationId = props.getCorrelationId();
        
        // The caller needs the correlation id to match a reply to its request, so a missing one is
        // rejected the same way.
        if (correlationId == null)
        {
            throw missingHeader(CorrelationId);
        }
        
        amqpHeaders = props.getHeaders();
        
        if (amqpHeaders == null)
        {
            // The capacity leaves room for the two entries added below.
            meta = new HashMap<>(2);
        }
        else
        {
            meta = new HashMap<>(amqpHeaders.size() + 2);    
            
            for (Map.Entry<String, Object> entry : amqpHeaders.entrySet())
            {
                // Keys are lowercased so that later lookups such as "x-request-id" in replyHeaders
                // match whatever case the sender used; two headers that differ only in case
                // collapse into one entry, and the one iterated last wins.
                meta.put(entry.getKey().toLowerCase(), entry.getValue());
            }
        }

        // These are added after the copied headers, so they replace any header with the same
        // lowercased name.
        meta.put(ReplyTo, replyTo);
        meta.put(CorrelationId, correlationId);
        
        req = message(props.getContentType(), delivery.getBody(), meta);
        
        // A null result means message() could not build a request for this content type; the
        // caller still gets a 400 reply, because meta already carries its reply-to and correlation
        // id.
        if (req == null)
        {
            reply("Invalid Content-Type: " + props.getContentType(), meta);
            
            // Remove message from queue.
            
            return true;
        }
        
        // The result of the offer is returned to the base class, so a full sink reports false for
        // this delivery.
        return sink.offer(contentEncoding(req, props.getContentEncoding()));
    }
    
    // Block receiving from queue until there is room on local/attached queue.
    
    @Override
    protected void waitUntilReady() throws InterruptedException
    {
        // Polls once a second instead of waiting on a signal; while the remaining capacity is zero
        // or less, the consumer stays paused.
        while (sink.remainingCapacity() <= 0)
            Thread.sleep(1000L);
    }
    
    @Override
    protected Channel createChannel() throws IOException
    {
        final Channel channel;
        final Thread thread;
        
        channel = super.createChannel();
        
        // Each created channel starts its own reply thread, so a recreated channel gets a new one;
        // the old thread ends when its channel shuts down and its RpcShutdownListener interrupts
        // it. The 4096 is the requested stack size in bytes, which the JVM may ignore.
        thread = new Thread(null,
                            new ReplyThread(channel, source),
                            name + ":rpc-thread",
                            4096L);
        
        // Daemon, so a reply thread blocked on the source does not keep the JVM alive.
        thread.setDaemon(true);
        
        thread.start();
        
        if (logger.isInfoEnabled())
            logger.info("{}: RPC-reply channel", name);
        
        return channel;
    }
    
    /**
     * Drains the reply source and publishes each reply on its channel; all reply threads of one
     * queue read the same source.
     */
    private static final class ReplyThread implements Runnable
    {
        ReplyThread(Channel channel, Source<Message> source) {
            this.channel = channel;
            this.source = source;
        }
        
        @Override
        public void run()
        {
            logger.info("RPC-reply thread started");
            
            // Registered from inside run, so the listener's constructor captures this reply thread
            // and not the thread that called createChannel.
            channel.addShutdownListener(new RpcShutdownListener());
            
            try
            {
                // The outer loop only restarts the inner loop after an exception that is not an
                // interrupt; every other exit breaks out of it.
                while (true)
                {
                    try
                    {
                        for (;;)
                        {
                            final Message msg;
                            final Map<String, Object> meta;
                            final String replyTo;
                            
                            // Blocks until a reply is available; an interrupt from the shutdown
                            // listener arrives here as InterruptedException.
                            msg = source.get();
                            
                            meta = msg.metadata();
                            
                            if (meta == null)
                            {
                                // Message.Shutdown is recognised by identity, and only when it has
                                // no metadata; any other message without metadata is skipped,
                                // since it has no reply-to.
                                if (msg == Message.Shutdown)
                                {
                                    // ## Verify all in buffer are flushed (reply-to).
                                    
                                    logger.info("RPC-reply thread received Shutdown");
                                    break;
                                }
                                
                                if (logger.isInfoEnabled())
                                    logger.info("missing metadata: {}", msg);
                                
                                continue;
                            }
                            
                            replyTo = (String) meta.get(ReplyTo);
                            
                            // A message without reply-to is logged and dropped, not published.
                            if (replyTo == null)
                            {
                                if (logger.isInfoEnabled())
                                    logger.info("missing reply-to: {}", msg);
                                
                                continue;
                            }
    
                            // Publishing to the default exchange with the reply-to value as the
                            // routing key delivers straight to the queue of that name. The
                            // correlation id passes through String.valueOf, so a missing one is
                            // sent as the text "null"; the content type is always
                            // application/json.
                            channel.basicPublish
                            (
                                DefaultExchange,
                                replyTo,
                                new AMQP.BasicProperties.Builder()
                                   .contentType("application/json")
                                   .correlationId(String.valueOf(meta.get(CorrelationId)))
                                   .headers(replyHeaders(replyTo, meta))
                                   .build(),
                                msg.encode()
                            );
                        }
                        
                        // Reached only after Shutdown has broken the inner loop; this break ends
                        // the outer loop too.
                        break;
                    }
                    catch (InterruptedException ex)
                    {
                        logger.info("RPC-reply thread has been interrupted");
                        break;
                    }
                    catch (Exception ex)
                    {
                        // Any other exception, such as a failed publish, is logged and the inner
                        // loop resumes with the next message; the failed reply is not sent again.
                        logger.warn("RPC-reply thread caught exception", ex);
                    }
                }
            }
            catch (Error ex)
            {
                // An Error in the reply thread ends the whole process with status 1.
                logger.error("RPC-reply thread has crashed - will terminate application", ex);
                System.exit(1);
            }
            finally
            {
                // Sets the interrupt flag of the reply thread as it exits.
                Thread.currentThread().interrupt();
            }
        }
        
        private final Channel channel;
        private final Source<Message> source;
        
        /**
         * Holds the thread that created it and interrupts that thread once the channel has shut
         * down, which wakes the blocked source.get().
         */
        private static class RpcShutdownListener implements ShutdownListener
        {
            RpcShutdownListener() {
                thread = Thread.currentThread();
            }
            
            @Override
            public void shutdownCompleted(ShutdownSignalException cause)
            {
                if (logger.isInfoEnabled())
                    logger.info("RPC-reply thread has been shutdown, reason: {}", cause.getReason());
                
                thread.interrupt();
            }
            
            final Thread thread;
        }
    }
    
    @Override
    protected void terminated()
    {
        // The sink is closed before the base class does its own termination.
        sink.close();
        
        super.terminated();
    }
    
    /**
     * Example: reply-to "r3_epmp_iorders" with status 200 gives x-rest-status=200 and x-epmp-date
     * set to the current epoch milliseconds, plus x-request-id when the request carried one; any
     * other reply-to puts the status under "status". A missing status is stored as null.
     */
    private static Map<String, Object> replyHeaders(String reply, Map<String, Object> meta)
    {
        final Map<String, Object> headers;
        
        headers = new HashMap<>(4);
        
        headers.put(statusHeader(reply), meta.get("status"));
        headers.put("x-epmp-date", System.currentTimeMillis());
        
        if (meta.containsKey("x-request-id"))
            headers.put("x-request-id", meta.get("x-request-id"));
        
        return headers;
    }
    
    private static String statusHeader(String reply)
    {
        // The header name depends only on the prefix of the reply-to queue name.
        return reply.startsWith("r3_epmp_i") ? "x-rest-status" : "status";
    }
    
    private void reply(String message, Map<String, Object> meta) throws InterruptedException
    {
        // Currently only support reply to a queue.
        
        if (source instanceof Queue)
        {
            // This changes the request metadata, which already holds reply-to and correlation-id,
            // so the reply thread routes the error back to the caller like any normal reply.
            meta.put("status", 400);
            
            ((Queue)source).put(SimpleMessage.withMeta(Maps.create("message", message), meta));
        }
    }
}
