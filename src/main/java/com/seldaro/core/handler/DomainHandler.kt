package com.seldaro.core.handler

/**
 * Base class for a domain handler.
 *
 * A DomainHandler holds a strongly typed reference to its owning ViewModel, so
 * handlers get compile-time-safe access to ViewModel fields and lifecycle hooks
 * without depending on the Android framework.
 *
 * @param VM The exact ViewModel type this handler belongs to. Declared with no
 *   type-variance modifier so the reference is invariant and `viewModel` can be
 *   a simple mutable property.
 */
open class DomainHandler<VM : Any> {

/**
 * The owning ViewModel. Null until setup() is called, and again after clear().
 */
var viewModel: VM? = null

        /**
         * Called when the owning ViewModel is initialized; stores the given model.
         */
        open fun setup(model: VM) {
            // Calling setup again replaces the stored model without calling clear first, so a
            // subclass that overrides setup should handle re-entry itself.
            this.viewModel = model
        }

        /**
         * Called when the owning ViewModel is cleared; releases the reference to it.
         */
        open fun clear() {
            // Subclasses that override clear must call super, or the handler keeps its reference
            // to the model.
            this.viewModel = null
        }
}
