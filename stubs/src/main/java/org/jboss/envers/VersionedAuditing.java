/*
 * Part of the org.jboss.envers stand-in (JBoss Envers 1.x): hibernate-envers only reads its
 * own @Audited, so this bootstrap hook (a MetadataBuilderInitializer, listed in
 * META-INF/services) shows every @Versioned class or property to Hibernate's annotation
 * reading as @Audited as well.
 *
 * hibernate-envers refuses to boot when an audited entity has an entity superclass that is
 * not audited; such classes keep no revisions here, and a warning names them.
 */
package org.jboss.envers;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Entity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.annotations.common.annotationfactory.AnnotationDescriptor;
import org.hibernate.annotations.common.annotationfactory.AnnotationFactory;
import org.hibernate.annotations.common.reflection.AnnotationReader;
import org.hibernate.annotations.common.reflection.MetadataProviderInjector;
import org.hibernate.annotations.common.reflection.ReflectionManager;
import org.hibernate.boot.MetadataBuilder;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.spi.BootstrapContext;
import org.hibernate.boot.spi.MetadataBuilderImplementor;
import org.hibernate.boot.spi.MetadataBuilderInitializer;
import org.hibernate.cfg.annotations.reflection.JPAMetadataProvider;
import org.hibernate.envers.Audited;

public class VersionedAuditing implements MetadataBuilderInitializer {

	private static Log logger = LogFactory.getLog(VersionedAuditing.class);

	private static final Audited AUDITED = AnnotationFactory.create(new AnnotationDescriptor(Audited.class));

	@Override
	public void contribute(MetadataBuilder metadataBuilder, StandardServiceRegistry serviceRegistry) {
		if (!(metadataBuilder instanceof MetadataBuilderImplementor)) {
			return;
		}
		BootstrapContext context = ((MetadataBuilderImplementor) metadataBuilder).getBootstrapContext();
		ReflectionManager reflectionManager = context.getReflectionManager();
		if (reflectionManager instanceof MetadataProviderInjector
				&& !(((MetadataProviderInjector) reflectionManager).getMetadataProvider() instanceof Provider)) {
			((MetadataProviderInjector) reflectionManager).setMetadataProvider(new Provider(context));
		}
	}

	/** Hibernate's own provider (orm.xml overrides included), adding @Audited where @Versioned is */
	static class Provider extends JPAMetadataProvider {

		private final Map<AnnotatedElement, AnnotationReader> readers = new HashMap<AnnotatedElement, AnnotationReader>();

		Provider(BootstrapContext context) {
			super(context);
		}

		@Override
		public AnnotationReader getAnnotationReader(AnnotatedElement element) {
			AnnotationReader reader = readers.get(element);
			if (reader == null) {
				reader = super.getAnnotationReader(element);
				if (element.isAnnotationPresent(Versioned.class) && auditable(element)) {
					reader = new AuditedReader(reader);
				}
				readers.put(element, reader);
			}
			return reader;
		}
	}

	private static boolean auditable(AnnotatedElement element) {
		Class<?> owner = element instanceof Class ? (Class<?>) element : ((Member) element).getDeclaringClass();
		for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
			if (c.isAnnotationPresent(Entity.class) && !versionedOrAudited(c)) {
				logger.warn("@Versioned in " + owner.getName() + " not kept as revisions: its entity superclass "
						+ c.getName() + " is not versioned");
				return false;
			}
		}
		return true;
	}

	private static boolean versionedOrAudited(Class<?> c) {
		if (c.isAnnotationPresent(Versioned.class) || c.isAnnotationPresent(Audited.class)) {
			return true;
		}
		for (Method m : c.getDeclaredMethods()) {
			if (m.isAnnotationPresent(Versioned.class) || m.isAnnotationPresent(Audited.class)) {
				return true;
			}
		}
		for (java.lang.reflect.Field f : c.getDeclaredFields()) {
			if (f.isAnnotationPresent(Versioned.class) || f.isAnnotationPresent(Audited.class)) {
				return true;
			}
		}
		return false;
	}

	/** the annotations of an element marked @Versioned, with @Audited added */
	static class AuditedReader implements AnnotationReader {

		private final AnnotationReader delegate;

		AuditedReader(AnnotationReader delegate) {
			this.delegate = delegate;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T extends Annotation> T getAnnotation(Class<T> annotationType) {
			T annotation = delegate.getAnnotation(annotationType);
			if (annotation == null && annotationType == Audited.class) {
				return (T) AUDITED;
			}
			return annotation;
		}

		@Override
		public <T extends Annotation> boolean isAnnotationPresent(Class<T> annotationType) {
			return annotationType == Audited.class || delegate.isAnnotationPresent(annotationType);
		}

		@Override
		public Annotation[] getAnnotations() {
			Annotation[] annotations = delegate.getAnnotations();
			for (Annotation a : annotations) {
				if (a.annotationType() == Audited.class) {
					return annotations;
				}
			}
			Annotation[] all = Arrays.copyOf(annotations, annotations.length + 1);
			all[annotations.length] = AUDITED;
			return all;
		}
	}
}
