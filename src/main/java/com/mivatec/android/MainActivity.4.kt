package com.mivatec.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Ink = Color(0xFF1F2927)
private val Muted = Color(0xFF68736F)
private val Accent = Color(0xFF315A4E)

/*
 * Draws the login screen: the heading, the identifier and password
 * fields, the notice and error lines, and the sign-in and register-toggle buttons.
 */
@Composable private fun LoginScreen(state: AppState, hasPendingShare: Boolean) {
    // remember keeps the typed text across recompositions only.
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // One flag drives the heading, the button label and the register argument to signIn; both
    // modes share the same two fields.
    var register by remember { mutableStateOf(false) }
    // safeDrawing insets keep the form clear of the system bars and the on-screen keyboard.
    Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing), contentAlignment = Alignment.Center) {
        // fillMaxWidth comes before widthIn, so the column spans narrow screens and stops at 430dp
        // on wide ones; the 28dp padding sits inside that, leaving at most 374dp for the fields.
        Column(Modifier.fillMaxWidth().widthIn(max = 430.dp).padding(28.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.ic_mivatec), "MivaTec", Modifier.size(36.dp))
                Spacer(Modifier.width(8.dp))
                Text("MivaTec", color = Ink, fontSize = 29.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(44.dp))
            Text(if (register) "创建你的空间" else "回来，继续阅读", color = Ink, fontSize = 31.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            Text(if (hasPendingShare) "登录后会把刚分享的内容收进你的账户。" else "散落的信息，在这里慢慢连成你的脉络。", color = Muted)
            state.notice?.let { Text(it, color = Accent, modifier = Modifier.padding(top = 8.dp)) }
            Spacer(Modifier.height(30.dp))
            OutlinedTextField(identifier, { identifier = it }, Modifier.fillMaxWidth(), label = { Text("账号") }, singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next))
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { state.signIn(identifier, password, register) }))
            // The spacer is inside the let, so no gap is reserved when there is no error.
            state.error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = Color(0xFF9E4339), fontSize = 13.sp) }
            Spacer(Modifier.height(20.dp))
            // The button stays disabled while either field is blank or while state.busy is set, so
            // a second tap cannot start another sign-in mid-request.
            val enabled = identifier.isNotBlank() && password.isNotBlank() && !state.busy
            Button(onClick = { state.signIn(identifier, password, register) }, enabled = enabled, modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(5.dp)) { Text(if (register) "创建账户" else "登录") }
            // Switching modes keeps whatever was typed in both fields.
            TextButton(onClick = { register = !register }) { Text(if (register) "已有账户？登录" else "还没有账户？注册") }
        }
    }
}
