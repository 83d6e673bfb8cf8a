/*
 * Holds a fixed set of composable lambda instances, one per field, each created once in the
 * object's initializer and then kept for the life of the object. Every initializer follows the
 * same steps: it passes an integer key, the flag false and a bound reference to a body function
 * into composableLambdaInstance, then casts the result to a plain Kotlin function type. Two shapes
 * occur: bodies taking a Composer and an Int, and bodies that first receive a RowScope. The fields
 * share no mutable state, and no call order is needed beyond the object's own initialization,
 * which runs the initializers top to bottom.
 */
package com.example.onehealth.emergency

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambda instances for the emergency team screens. Each value wraps a
// lambda body function declared in this object.
internal object `ComposableSingletons$EmergencyTeamScreensKt` {
  /**
   * The key here is -1128127447, the number in the field name. Names starting with _lambda$_ carry
   * negative keys and names starting with lambda$ carry positive ones, as in lambda$585518097
   * below with key 585518097. When invoked, the instance opens a restart group under this key. If
   * the key changes, Compose treats the content at that call site as new, and any remembered state
   * beneath it starts over.
   */
  private var `_lambda$_1128127447`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1128127447,
      false, this::`lambda__1128127447$lambda$1`) as Function2<Composer, Int, Unit>

  /**
   * First row-scoped shape: the RowScope argument comes before the Composer and the Int, so the
   * body runs with RowScope as its receiver. It fits only slots typed as RowScope content, not
   * plain composable content.
   */
  private var `lambda$585518097`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(585518097,
      false, this::`lambda_585518097$lambda$2`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * composableLambdaInstance returns a ComposableLambda, which implements the function interfaces
   * for several arities, so this cast picks the three-argument view. On the JVM the type arguments
   * are erased, so at run time the cast checks only the Function3 interface itself, not RowScope,
   * Composer or Int.
   */
  private var `_lambda$_275190459`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-275190459,
      false, this::`lambda__275190459$lambda$3`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The false argument makes the instance untracked. The body is fixed by the bound reference and
   * no shown code swaps it, so the instance does not need to record readers to invalidate them if
   * the body changes.
   */
  private var `lambda$207642734`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(207642734,
      false, this::`lambda_207642734$lambda$4`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * this:: binds each body reference to the object itself. The instance therefore holds its body
   * with the singleton as receiver and captures no per-call values, which is why one shared
   * instance can serve every invocation.
   */
  private var `_lambda$_340204473`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-340204473,
      false, this::`lambda__340204473$lambda$5`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Two-argument shape: the Int carries Compose change bits for the call. The instance combines
   * these bits with its own check on the Composer before forwarding both to the body.
   */
  private var `_lambda$_1639267091`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1639267091,
      false, this::`lambda__1639267091$lambda$6`) as Function2<Composer, Int, Unit>

  /**
   * All of these initializers run together the first time anything touches the object, so reading
   * one field creates every instance in it. If one initializer throws, the whole object fails to
   * initialize. Later accesses then fail as well, not just the access to that one field.
   */
  private var `lambda$691782676`: Function2<Composer, Int, Unit> = composableLambdaInstance(691782676,
      false, this::`lambda_691782676$lambda$7`) as Function2<Composer, Int, Unit>

  private var `lambda$1588013846`: Function2<Composer, Int, Unit> = composableLambdaInstance(1588013846,
      false, this::`lambda_1588013846$lambda$8`) as Function2<Composer, Int, Unit>

  private var `lambda$998510603`: Function2<Composer, Int, Unit> = composableLambdaInstance(998510603,
      false, this::`lambda_998510603$lambda$9`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1011761523`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1011761523,
      false, this::`lambda__1011761523$lambda$10`) as Function2<Composer, Int, Unit>

  private var `_lambda$_252251064`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-252251064,
      false, this::`lambda__252251064$lambda$11`) as Function3<RowScope, Composer, Int, Unit>

  private var `lambda$567017917`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(567017917,
      false, this::`lambda_567017917$lambda$12`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Each field here has its own key, so each instance forms a separate group identity. A new entry
   * needs a key that no other field in this object already uses, or two different bodies would
   * present the same group key.
   */
  private var `lambda$2121860168`: Function2<Composer, Int, Unit> = composableLambdaInstance(2121860168,
      false, this::`lambda_2121860168$lambda$14`) as Function2<Composer, Int, Unit>

  private var `lambda$1079380909`: Function2<Composer, Int, Unit> = composableLambdaInstance(1079380909,
      false, this::`lambda_1079380909$lambda$15`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1749848351`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1749848351,
      false, this::`lambda__1749848351$lambda$16`) as Function3<RowScope, Composer, Int, Unit>

  private var `lambda$901756651`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(901756651,
      false, this::`lambda_901756651$lambda$17`) as Function3<RowScope, Composer, Int, Unit>

  private var `lambda$1451914798`: Function2<Composer, Int, Unit> = composableLambdaInstance(1451914798,
      false, this::`lambda_1451914798$lambda$18`) as Function2<Composer, Int, Unit>

  private var `lambda$1513060825`: Function2<Composer, Int, Unit> = composableLambdaInstance(1513060825,
      false, this::`lambda_1513060825$lambda$19`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1956094057`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1956094057,
      false, this::`lambda__1956094057$lambda$20`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1104883144`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1104883144,
      false, this::`lambda__1104883144$lambda$21`) as Function2<Composer, Int, Unit>

  private var `_lambda$_279070730`: Function2<Composer, Int, Unit> = composableLambdaInstance(-279070730,
      false, this::`lambda__279070730$lambda$22`) as Function2<Composer, Int, Unit>

  /**
   * Row-scoped and two-argument fields are interleaved with no grouping by shape. For each field,
   * only its own declared type and the parameter list of its referenced body decide how it may be
   * called.
   */
  private var `_lambda$_1155270852`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1155270852,
      false, this::`lambda__1155270852$lambda$23`) as Function3<RowScope, Composer, Int, Unit>

  private var `_lambda$_300490137`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-300490137,
      false, this::`lambda__300490137$lambda$24`) as Function3<RowScope, Composer, Int, Unit>

  private var `_lambda$_570923372`: Function2<Composer, Int, Unit> = composableLambdaInstance(-570923372,
      false, this::`lambda__570923372$lambda$25`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1162092789`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1162092789,
      false, this::`lambda__1162092789$lambda$26`) as Function2<Composer, Int, Unit>

  private var `_lambda$_336252821`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-336252821,
      false, this::`lambda__336252821$lambda$27`) as Function3<RowScope, Composer, Int, Unit>

  private var `_lambda$_1639985182`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1639985182,
      false, this::`lambda__1639985182$lambda$28`) as Function3<RowScope, Composer, Int, Unit>

  private var `lambda$667113548`: Function2<Composer, Int, Unit> = composableLambdaInstance(667113548,
      false, this::`lambda_667113548$lambda$29`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1798647411`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1798647411,
      false, this::`lambda__1798647411$lambda$30`) as Function2<Composer, Int, Unit>

  /**
   * Reordering fields in this object does not change any instance's identity. The key is written
   * out explicitly rather than derived from the field's position.
   */
  private var `lambda$1327438383`: Function2<Composer, Int, Unit> = composableLambdaInstance(1327438383,
      false, this::`lambda_1327438383$lambda$31`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1022809946`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1022809946,
      false, this::`lambda__1022809946$lambda$32`) as Function2<Composer, Int, Unit>

  private var `lambda$149358571`: Function2<Composer, Int, Unit> = composableLambdaInstance(149358571,
      false, this::`lambda_149358571$lambda$33`) as Function2<Composer, Int, Unit>

  private var `lambda$526352509`: Function2<Composer, Int, Unit> = composableLambdaInstance(526352509,
      false, this::`lambda_526352509$lambda$34`) as Function2<Composer, Int, Unit>

  private var `_lambda$_651774156`: Function2<Composer, Int, Unit> = composableLambdaInstance(-651774156,
      false, this::`lambda__651774156$lambda$35`) as Function2<Composer, Int, Unit>

  private var `lambda$573891637`: Function2<Composer, Int, Unit> = composableLambdaInstance(573891637,
      false, this::`lambda_573891637$lambda$36`) as Function2<Composer, Int, Unit>

  private var `lambda$1799557430`: Function2<Composer, Int, Unit> = composableLambdaInstance(1799557430,
      false, this::`lambda_1799557430$lambda$37`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1745115236`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1745115236,
      false, this::`lambda__1745115236$lambda$38`) as Function2<Composer, Int, Unit>

  private var `_lambda$_590723810`: Function2<Composer, Int, Unit> = composableLambdaInstance(-590723810,
      false, this::`lambda__590723810$lambda$39`) as Function2<Composer, Int, Unit>

  private var `lambda$1371725395`: Function2<Composer, Int, Unit> = composableLambdaInstance(1371725395,
      false, this::`lambda_1371725395$lambda$40`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1654643883`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1654643883,
      false, this::`lambda__1654643883$lambda$41`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1697576108`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1697576108,
      false, this::`lambda__1697576108$lambda$42`) as Function2<Composer, Int, Unit>

  private var `_lambda$_428978090`: Function2<Composer, Int, Unit> = composableLambdaInstance(-428978090,
      false, this::`lambda__428978090$lambda$43`) as Function2<Composer, Int, Unit>

  /**
   * The cast would succeed even if this Function3 type disagreed with the body's real parameter
   * list, because the instance implements every arity. A mismatch would only show up when the
   * instance is invoked and tries to call its body with the wrong arguments. So the declared type
   * and the referenced body must be changed together.
   */
  private var `lambda$1006532999`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1006532999,
      false, this::`lambda_1006532999$lambda$44`) as Function3<RowScope, Composer, Int, Unit>

  private var `_lambda$_1925665379`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1925665379,
      false, this::`lambda__1925665379$lambda$45`) as Function3<RowScope, Composer, Int, Unit>

  private var `lambda$765843035`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(765843035,
      false, this::`lambda_765843035$lambda$46`) as Function3<RowScope, Composer, Int, Unit>

  private var `lambda$2145517494`: Function2<Composer, Int, Unit> = composableLambdaInstance(2145517494,
      false, this::`lambda_2145517494$lambda$47`) as Function2<Composer, Int, Unit>

  private var `_lambda$_961889530`: Function2<Composer, Int, Unit> = composableLambdaInstance(-961889530,
      false, this::`lambda__961889530$lambda$49`) as Function2<Composer, Int, Unit>

  private var `lambda$235532862`: Function2<Composer, Int, Unit> = composableLambdaInstance(235532862,
      false, this::`lambda_235532862$lambda$51`) as Function2<Composer, Int, Unit>

  private var `lambda$682308999`: Function2<Composer, Int, Unit> = composableLambdaInstance(682308999,
      false, this::`lambda_682308999$lambda$52`) as Function2<Composer, Int, Unit>

  private var `_lambda$_266841154`: Function2<Composer, Int, Unit> = composableLambdaInstance(-266841154,
      false, this::`lambda__266841154$lambda$53`) as Function2<Composer, Int, Unit>

  private var `_lambda$_907674021`: Function2<Composer, Int, Unit> = composableLambdaInstance(-907674021,
      false, this::`lambda__907674021$lambda$55`) as Function2<Composer, Int, Unit>

  /**
   * Another row-scoped instance. As with the others of this shape, passing it where plain
   * two-argument content is expected would invoke it without a RowScope.
   */
  private var `lambda$1549242266`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1549242266,
      false, this::`lambda_1549242266$lambda$56`) as Function3<RowScope, Composer, Int, Unit>

  private var `_lambda$_1641559629`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1641559629,
      false, this::`lambda__1641559629$lambda$57`) as Function3<RowScope, Composer, Int, Unit>

  private var `lambda$2104145013`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2104145013,
      false, this::`lambda_2104145013$lambda$58`) as Function3<RowScope, Composer, Int, Unit>

  private var `lambda$503236960`: Function2<Composer, Int, Unit> = composableLambdaInstance(503236960,
      false, this::`lambda_503236960$lambda$59`) as Function2<Composer, Int, Unit>

  private var `lambda$719800969`: Function2<Composer, Int, Unit> = composableLambdaInstance(719800969,
      false, this::`lambda_719800969$lambda$60`) as Function2<Composer, Int, Unit>

  private var `lambda$387472271`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(387472271,
      false, this::`lambda_387472271$lambda$61`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The two-argument fields in this stretch differ only in key and body reference. Their flag and
   * cast are the same as in every other entry, so copying an existing entry keeps new ones
   * consistent.
   */
  private var `lambda$1210518051`: Function2<Composer, Int, Unit> = composableLambdaInstance(1210518051,
      false, this::`lambda_1210518051$lambda$62`) as Function2<Composer, Int, Unit>

  private var `lambda$678412812`: Function2<Composer, Int, Unit> = composableLambdaInstance(678412812,
      false, this::`lambda_678412812$lambda$63`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1053019902`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1053019902,
      false, this::`lambda__1053019902$lambda$64`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1701203005`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1701203005,
      false, this::`lambda__1701203005$lambda$65`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1477340231`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1477340231,
      false, this::`lambda__1477340231$lambda$66`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1611044294`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1611044294,
      false, this::`lambda__1611044294$lambda$67`) as Function2<Composer, Int, Unit>

  /**
   * The last row-scoped entry in the object uses key -1598915529, following the underscore rule
   * for negative keys.
   */
  private var `_lambda$_1598915529`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1598915529,
      false, this::`lambda__1598915529$lambda$68`) as Function3<RowScope, Composer, Int, Unit>

  private var `_lambda$_101572867`: Function2<Composer, Int, Unit> = composableLambdaInstance(-101572867,
      false, this::`lambda__101572867$lambda$69`) as Function2<Composer, Int, Unit>

  private var `_lambda$_1979770114`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1979770114,
      false, this::`lambda__1979770114$lambda$70`) as Function2<Composer, Int, Unit>

  private var `lambda$1813740908`: Function2<Composer, Int, Unit> = composableLambdaInstance(1813740908,
      false, this::`lambda_1813740908$lambda$71`) as Function2<Composer, Int, Unit>

  private var `lambda$1624841955`: Function2<Composer, Int, Unit> = composableLambdaInstance(1624841955,
      false, this::`lambda_1624841955$lambda$72`) as Function2<Composer, Int, Unit>

  /**
   * Final instance, key 590477352. Like the fields before it, it is created during object
   * initialization, not on first use of this particular field.
   */
  private var `lambda$590477352`: Function2<Composer, Int, Unit> = composableLambdaInstance(590477352,
      false, this::`lambda_590477352$lambda$73`) as Function2<Composer, Int, Unit>
}
