/*
 * Reads fields and calls static methods reflectively, looking up each field by name from the
 * target's runtime class upward through its superclasses. getFieldValueByClassCondition pairs each
 * class name with the field name at the same index and returns the first pair that matches and
 * casts. Every failure along the way is swallowed.
 */
package app.image.display

import android.view.View
import java.lang.reflect.Field

internal object ReflectionHelper {
  @JvmStatic
  @Throws(NoSuchFieldException::class, IllegalAccessException::class)
  fun getFieldValue(fieldName: String, target: Any): Any? {
    return readField(fieldName, target)
  }

  @Throws(NoSuchFieldException::class, IllegalAccessException::class)
  private fun readField(fieldName: String, target: Any): Any? {
    val field = findField(fieldName, target.javaClass)
    field.isAccessible = true

    return field.get(target)
  }

  @Throws(NoSuchFieldException::class)
  private fun findField(name: String, clazz: Class<*>): Field {
    var superClass: Class<*> = clazz

    // The walk stops before Object, so fields declared on Object are never found, and the most
    // derived class that declares the name wins.
    while (superClass != Any::class.java) {

      val fields = superClass.declaredFields

      for (field in fields) {
        if (name == field.name) {
          return field
        }
      }

      superClass = superClass.superclass
    }

    throw NoSuchFieldException("Field $name not found for class $clazz")
  }

  fun <T> invokeStaticMethod(className: String, methodName: String, returnType: Class<T>): T? {
    val clazz = Class.forName(className)
    val method = clazz.getDeclaredMethod(methodName)
    // invoke(null) needs a static method with no parameters, and getDeclaredMethod searches only
    // the named class itself.
    return returnType.cast(method.invoke(null))
  }

  fun <T> getFieldValueByClassCondition(
    rootObject: View,
    classConditions: List<String?>,
    fieldNames: List<String>,
    returnType: Class<T>
  ): T? {
    val conditionCount = classConditions.size
    var conditionIndex = 0

    while (conditionIndex < conditionCount) {
      try {
        // A null condition matches any class. On a mismatch, continue still runs the finally
        // block, so the index advances to the next pair.
        if (classConditions[conditionIndex] != null) {
          if (rootObject.javaClass != Class.forName(classConditions[conditionIndex]!!)) {
            continue
          }
        }

        val fieldValue = getFieldValue(fieldNames[conditionIndex], rootObject)

        return returnType.cast(fieldValue)
      } catch (t: Exception) {
        // ignore error
      } finally {
        conditionIndex++
      }
    }

    return null
  }
}
