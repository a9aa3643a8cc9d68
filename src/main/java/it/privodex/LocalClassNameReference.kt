/*
 * Function reference object that returns the localClassName of the MainActivity it is invoked
 * with; its name, owner and signature describe that getter to Kotlin reflection.
 */
package it.privodex

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object LocalClassNameReference : FunctionReference(1), Function1<MainActivity, Any?> {
	override fun invoke(activity: MainActivity): String {
		return activity.localClassName
	}

	override val name: String
		get() = "getLocalClassName"

	override fun getOwner(): KDeclarationContainer {
		return Reflection.getOrCreateKotlinClass(MainActivity::class.java)
	}

	/**
	 * JVM descriptor for a getter with no parameters that returns java.lang.String.
	 */
	override fun getSignature(): String {
		return "getLocalClassName()Ljava/lang/String;"
	}
}
