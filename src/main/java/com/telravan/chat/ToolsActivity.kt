package com.telravan.chat

import androidx.appcompat.app.AppCompatActivity

class ToolsActivity : AppCompatActivity()
