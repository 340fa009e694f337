package com.telravan.chat

import androidx.appcompat.app.AppCompatActivity

class BotCustomizeActivity : AppCompatActivity()
