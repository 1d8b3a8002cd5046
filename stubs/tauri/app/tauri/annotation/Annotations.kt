/*
 * Stand-in for Tauri's Android runtime (not served by any registry we reach): the four annotations
 * the plug-in uses. The host finds commands and activity callbacks by them at run time.
 */
package app.tauri.annotation

/** Marks the plug-in class that Tauri builds with the app's Activity. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class TauriPlugin

/** Marks a method that answers the front-end command of the same name. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Command

/** Marks a method that receives the result of startActivityForResult under its name. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityCallback

/** Marks a class that Invoke.parseArgs fills from a command's JSON arguments. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class InvokeArg
