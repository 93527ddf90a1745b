/*
 * Part of the org.jboss.envers stand-in (JBoss Envers 1.x): hibernate-envers only reads its
 * own @Audited, so this bootstrap hook (a MetadataBuilderInitializer, listed in
 * META-INF/services) shows every @Versioned class or property to Hibernate's annotation
 * reading as @Audited as well.
 *
 * hibernate-envers refuses an audited entity whose entity superclass is not audited. Such
 * a superclass is shown as audited with none of its own properties (@NotAudited), so only
 * the @Versioned properties below it are kept in the revisions.
 */
package org.jboss.envers;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;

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
import org.hibernate.envers.NotAudited;

public class VersionedAuditing implements MetadataBuilderInitializer {

	private static final Audited AUDITED = AnnotationFactory.create(new AnnotationDescriptor(Audited.class));
	private static final NotAudited NOT_AUDITED = AnnotationFactory.create(new AnnotationDescriptor(NotAudited.class));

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

	/** Hibernate's own provider (orm.xml overrides included), answering for @Versioned too */
	static class Provider extends JPAMetadataProvider {

		private final Map<AnnotatedElement, AnnotationReader> readers = new HashMap<AnnotatedElement, AnnotationReader>();
		/** the classes whose annotations were read; the subclasses of an entity are among them */
		private final Set<Class<?>> seen = new HashSet<Class<?>>();
		private final Map<Class<?>, Boolean> versioned = new HashMap<Class<?>, Boolean>();

		Provider(BootstrapContext context) {
			super(context);
		}

		@Override
		public synchronized AnnotationReader getAnnotationReader(AnnotatedElement element) {
			AnnotationReader reader = readers.get(element);
			if (reader == null) {
				reader = super.getAnnotationReader(element);
				// classes and their members; packages are read as they are
				if (element instanceof Class || element instanceof Member) {
					reader = new VersionedReader(reader, element, this);
					seen.add(element instanceof Class ? (Class<?>) element : ((Member) element).getDeclaringClass());
				}
				readers.put(element, reader);
			}
			return reader;
		}

		/** an entity that is not versioned itself, with a versioned entity below it */
		synchronized boolean isParentOfVersioned(Class<?> c) {
			if (!c.isAnnotationPresent(Entity.class) || versioned(c)) {
				return false;
			}
			for (Class<?> s : seen) {
				if (s != c && c.isAssignableFrom(s) && versioned(s)) {
					return true;
				}
			}
			return false;
		}

		private boolean versioned(Class<?> c) {
			Boolean v = versioned.get(c);
			if (v == null) {
				v = versionedOrAudited(c);
				versioned.put(c, v);
			}
			return v;
		}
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

	/** the annotations of a class or property, with @Audited or @NotAudited added as above */
	static class VersionedReader implements AnnotationReader {

		private final AnnotationReader delegate;
		private final AnnotatedElement element;
		private final Provider provider;

		VersionedReader(AnnotationReader delegate, AnnotatedElement element, Provider provider) {
			this.delegate = delegate;
			this.element = element;
			this.provider = provider;
		}

		/** the annotation this reader adds, or null */
		private Annotation added() {
			if (element.isAnnotationPresent(Versioned.class)) {
				return AUDITED;
			}
			if (element instanceof Class) {
				return provider.isParentOfVersioned((Class<?>) element) ? AUDITED : null;
			}
			Class<?> owner = ((Member) element).getDeclaringClass();
			return provider.isParentOfVersioned(owner) ? NOT_AUDITED : null;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T extends Annotation> T getAnnotation(Class<T> annotationType) {
			T annotation = delegate.getAnnotation(annotationType);
			if (annotation == null && (annotationType == Audited.class || annotationType == NotAudited.class)) {
				Annotation added = added();
				if (added != null && added.annotationType() == annotationType) {
					return (T) added;
				}
			}
			return annotation;
		}

		@Override
		public <T extends Annotation> boolean isAnnotationPresent(Class<T> annotationType) {
			return getAnnotation(annotationType) != null;
		}

		@Override
		public Annotation[] getAnnotations() {
			Annotation[] annotations = delegate.getAnnotations();
			Annotation added = added();
			if (added == null || delegate.isAnnotationPresent(added.annotationType())) {
				return annotations;
			}
			Annotation[] all = Arrays.copyOf(annotations, annotations.length + 1);
			all[annotations.length] = added;
			return all;
		}
	}
}
