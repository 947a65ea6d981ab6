# hello_ai.h: the -gen option hands the prompt of each ai block to the code generator and
# writes hello_ai_gen.h, with the generated code in the block's place, and ai_part_gen.h
println("script starts")
>>ai
print a friendly greeting
<<
include("ai_part.h")
println("the part answers " + partAnswer())
