package com.example.onehealth.facilities

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.ui.AppTextField
import com.example.onehealth.ui.Selection

private val TransportTeal = Color(0xFF128C79)

/**
 * Only language "my" translates. Any text missing from transportMyanmar stays as given.
 */
@Composable private fun transportLabel(text:String):String=if(LocalLanguage.current=="my") transportMyanmar[text]?:text else text
/**
 * Raw statuses are first mapped to shared labels, so "Arrived" and "Arrived at Scene" both show
 * "At pickup". In "my" mode, statuses with a direct translation in m use it. Others get the mapped
 * label, then transportLabel. Unknown statuses pass through unchanged.
 */
@Composable fun transportStatusLabel(status:String):String{val e=mapOf("On the Way" to "En route to pickup","Arrived" to "At pickup","Arrived at Scene" to "At pickup","Transporting" to "Patient onboard","Hospital Arrival" to "At destination","Hospital Arrival/Handover" to "At destination");val m=mapOf("Submitted" to "\u1010\u1004\u103a\u101e\u103d\u1004\u103a\u1038\u1015\u103c\u102e\u1038","Searching" to "Emergency Team \u101b\u103e\u102c\u1014\u1031\u101e\u100a\u103a","Offered" to "Emergency Team \u1019\u103b\u102c\u1038\u1011\u1036 \u1015\u102d\u102f\u1037\u1011\u102c\u1038\u101e\u100a\u103a","No Responder" to "\u101c\u1000\u103a\u1001\u1036\u1019\u100a\u1037\u103a\u1021\u1016\u103d\u1032\u1037 \u1019\u101b\u103e\u102d\u101e\u1031\u1038\u1015\u102b","Reassigned" to "\u1021\u1016\u103d\u1032\u1037\u1021\u101e\u1005\u103a \u101b\u103e\u102c\u1014\u1031\u101e\u100a\u103a");return if(LocalLanguage.current=="my")m[status]?:transportLabel(e[status]?:status)else e[status]?:status}
@Composable fun TransportText(text:String,modifier:Modifier=Modifier)=UiText(transportLabel(text),modifier)
// The selection reports the translated text; map it back to the original option by position.
@Composable private fun TransportChoice(label:String,value:String,options:List<String>,enabled:Boolean,onSelect:(String)->Unit){val translated=options.map{transportLabel(it)};Selection(transportLabel(label),transportLabel(value),translated,{selected->val index=translated.indexOf(selected);if(index>=0)onSelect(options[index])},enabled=enabled)}
/**
 * Input is cut to max characters (default 300) before onChange, so longer pasted text is shortened
 * rather than rejected. Translucent container colors are composited over surface so the field
 * stays opaque.
 */
@Composable private fun TransportField(label:String,value:String,enabled:Boolean,max:Int=300,multiline:Boolean=false,onChange:(String)->Unit)=AppTextField(value,{onChange(it.take(max))},Modifier.fillMaxWidth(),enabled=enabled,singleLine=!multiline,minLines=if(multiline)2 else 1,maxLines=if(multiline)4 else 1,label={TransportText(label)},colors=OutlinedTextFieldDefaults.colors(focusedBorderColor=TransportTeal,unfocusedBorderColor=MaterialTheme.colorScheme.outlineVariant,focusedContainerColor=TransportTeal.copy(alpha=0.035f).compositeOver(MaterialTheme.colorScheme.surface),unfocusedContainerColor=MaterialTheme.colorScheme.surfaceVariant.copy(alpha=0.22f).compositeOver(MaterialTheme.colorScheme.surface)),shape=RoundedCornerShape(15.dp))
