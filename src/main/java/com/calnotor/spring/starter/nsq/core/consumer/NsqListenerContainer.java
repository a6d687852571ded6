/*
 * Scans every initialized bean for @NsqListener methods and records each one as an endpoint. When
 * the context starts, it builds one NSQConsumer per enabled endpoint; all of them share one lookup
 * built from the lookupd addresses. Each consumer passes messages to its endpoint, which converts
 * the payload and invokes the method. On failure the endpoint runs the optional error handler,
 * then requeues or finishes the message. This relies on the context starting lifecycles only after
 * singletons are created; stop() shuts the consumers down.
 */
package com.calnotor.spring.starter.nsq.core.consumer;

import com.calnotor.spring.starter.nsq.core.NsqConstant;
import com.calnotor.spring.starter.nsq.core.NsqExcludeListeners;
import com.calnotor.spring.starter.nsq.core.NsqProperties;
import com.calnotor.spring.starter.nsq.exception.ListenerExecutionFailedException;
import com.github.brainlag.nsq.NSQConsumer;
import com.github.brainlag.nsq.NSQMessage;
import com.github.brainlag.nsq.callbacks.NSQMessageCallback;
import com.github.brainlag.nsq.lookup.DefaultNSQLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.SmartLifecycle;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * 查找@NsqListener方法，容器启动后为每个方法启动NSQConsumer，容器关闭时停止
 */
public class NsqListenerContainer implements BeanPostProcessor, BeanFactoryAware, SmartLifecycle {

    private static final Logger log = LoggerFactory.getLogger(NsqListenerContainer.class);

    private final List<Endpoint> endpoints = new ArrayList<>();

    private final List<NSQConsumer> consumers = new ArrayList<>();

    private BeanFactory beanFactory;

    private volatile boolean running;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        // Annotations are read on the target class so proxied beans still show their listener
        // methods, and selectInvocableMethod picks the matching method callable on the bean
        // itself. A bean with several annotated methods adds one endpoint per method.
        MethodIntrospector.selectMethods(AopUtils.getTargetClass(bean),
                (MethodIntrospector.MetadataLookup<NsqListener>) method -> AnnotatedElementUtils.findMergedAnnotation(method, NsqListener.class))
                .forEach((method, listener) -> endpoints.add(new Endpoint(bean, AopUtils.selectInvocableMethod(method, bean.getClass()), listener)));
        return bean;
    }

    @Override
    public void start() {
        NsqProperties nsqProperties = beanFactory.getBean(NsqProperties.class);
        NsqExcludeListeners excludeListeners = beanFactory.getBean(NsqExcludeListeners.class);
        DefaultNSQLookup lookup = new DefaultNSQLookup();
        for (String address : nsqProperties.getLookupdAddresses()) {
            int colon = address.lastIndexOf(':');
            lookup.addLookupAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        }
        for (Endpoint endpoint : endpoints) {
            NsqListener listener = endpoint.listener;
            // Skipped when open is false or the exclusion map holds TRUE for the topic;
            // Boolean.TRUE.equals treats an absent topic (null) as not excluded, and an exclusion
            // covers every channel of that topic.
            if (!listener.open() || Boolean.TRUE.equals(excludeListeners.getConsumers().get(listener.topic()))) {
                log.info("NSQ监听未开启--topic=[{}],channel=[{}]", listener.topic(), listener.channel());
                continue;
            }
            endpoint.resolveBeans();
            NSQConsumer consumer = new NSQConsumer(lookup, listener.topic(), listener.channel(), endpoint);
            if (listener.rdy() > 0) {
                consumer.setMessagesPerBatch(listener.rdy());
            }
            // Set before start(), so callbacks that arrive as soon as the consumer runs can
            // already pass it to the error handler and requeue policy.
            endpoint.consumer = consumer;
            consumers.add(consumer.start());
            log.info("NSQ监听已启动--topic=[{}],channel=[{}]", listener.topic(), listener.channel());
        }
        running = true;
    }

    @Override
    public void stop() {
        consumers.forEach(NSQConsumer::shutdown);
        consumers.clear();
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Callback for one listener method; as an inner class it uses the container's beanFactory to
     * resolve its named collaborators. Each of the three stays null when the annotation leaves its
     * name blank.
     */
    private class Endpoint implements NSQMessageCallback {

        private final Object bean;
        private final Method method;
        private final NsqListener listener;
        private NsqMessageDecoder<?> messageDecoder;
        private NsqListenerErrorHandler errorHandler;
        private NsqRequeuePolicy requeuePolicy;
        private volatile NSQConsumer consumer;

        Endpoint(Object bean, Method method, NsqListener listener) {
            this.bean = bean;
            this.method = method;
            this.listener = listener;
            ReflectionUtils.makeAccessible(method);
        }

        void resolveBeans() {
            if (StringUtils.hasText(listener.messageDecoder())) {
                messageDecoder = beanFactory.getBean(listener.messageDecoder(), NsqMessageDecoder.class);
            }
            if (StringUtils.hasText(listener.errorHandler())) {
                errorHandler = beanFactory.getBean(listener.errorHandler(), NsqListenerErrorHandler.class);
            }
            if (StringUtils.hasText(listener.requeuePolicy())) {
                requeuePolicy = beanFactory.getBean(listener.requeuePolicy(), NsqRequeuePolicy.class);
            }
        }

        @Override
        public void message(NSQMessage message) {
            try {
                method.invoke(bean, argument(message));
                if (listener.autoFinish()) {
                    message.finished();
                }
            } catch (Exception e) {
                // Reflection wraps a listener's own exception in InvocationTargetException, so the
                // real cause is unwrapped; other exceptions, such as a decoder failure, are
                // wrapped as they are.
                Throwable cause = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e;
                ListenerExecutionFailedException failure = new ListenerExecutionFailedException("NSQ监听方法执行失败: " + method, cause);
                log.error("NSQ消费失败--topic=[{}],channel=[{}],attempts=[{}]", listener.topic(), listener.channel(), message.getAttempts(), failure);
                // The handler runs first and its return value is ignored; the requeue decision
                // below follows whether or not a handler is set.
                if (errorHandler != null) {
                    errorHandler.handleError(message, failure, consumer);
                }
                // Without a policy every failure is requeued. The delay is one TIME_UNIT per
                // attempt, capped at MAX_REQUEUE_DELAY: attempt 1 waits one unit, attempt 3 waits
                // three, and any attempt past the cap waits the cap, all converted to
                // milliseconds.
                if (requeuePolicy == null || requeuePolicy.requeue(consumer, message, failure)) {
                    int delay = Math.min(message.getAttempts(), NsqConstant.MAX_REQUEUE_DELAY);
                    message.requeue((int) NsqConstant.TIME_UNIT.toMillis(delay));
                } else {
                    message.finished();
                }
            }
        }

        /**
         * A named decoder decides the argument; otherwise the first parameter's type chooses the
         * raw NSQMessage or the body as UTF-8 text. The method is invoked with this single value,
         * so it must take exactly one parameter.
         */
        private Object argument(NSQMessage message) {
            if (messageDecoder != null) {
                return messageDecoder.decode(message);
            }
            if (NSQMessage.class.isAssignableFrom(method.getParameterTypes()[0])) {
                return message;
            }
            return new String(message.getMessage(), StandardCharsets.UTF_8);
        }
    }
}
